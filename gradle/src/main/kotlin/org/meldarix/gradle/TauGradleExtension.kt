package org.meldarix.gradle

import org.gradle.api.plugins.ExtensionAware

/**
 * Created by TauGradlePlugin, with the plugin target passed as extensionAware.
 */
abstract class TauGradleExtension(public val extensionAware: ExtensionAware) : ExtensionAware
