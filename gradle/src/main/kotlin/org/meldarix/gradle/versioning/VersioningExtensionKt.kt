@file:JvmName("VersioningExtensionKt")

package org.meldarix.gradle.versioning

import org.meldarix.gradle.TauGradleExtension

/**
 * getByType throws if the versioning plugin has not been applied.
 */
val TauGradleExtension.versioning: VersioningExtension
    get() = extensions.getByType(VersioningExtension::class.java)

inline fun TauGradleExtension.versioning(
    action: VersioningExtension.() -> Unit
) = versioning.action()
