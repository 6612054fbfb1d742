/*
 * Defines the tau extension, which keeps the object it was made for, and accessors that look it up
 * in an object's extensions.
 */
package org.meldarix.gradle

import org.gradle.api.plugins.ExtensionAware

abstract class TauGradleExtension(val extensionAware: ExtensionAware) : ExtensionAware

val ExtensionAware.tau: TauGradleExtension
    get() = extensions.getByType(TauGradleExtension::class.java)
val ExtensionAware.tauOrNull: TauGradleExtension?
    get() = extensions.findByType(TauGradleExtension::class.java)
/**
 * Runs the block with the extension as receiver, failing like tau when none is registered.
 */
inline fun ExtensionAware.tau(action: TauGradleExtension.() -> Unit) = tau.action()
