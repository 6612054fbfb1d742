/*
 * Base for plugins whose target takes both plugins and extensions: apply stores the target once,
 * adds the tau extension only if absent, then calls the subclass hook.
 */
package org.meldarix.gradle

import org.gradle.api.Plugin
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.PluginAware

abstract class TauGradlePlugin<T> : Plugin<T> where T : PluginAware, T : ExtensionAware {
    private var _target: T? = null
    private fun setTarget(value: T) {
        // An instance can serve only one target, so applying it a second time throws.
        check(_target == null) { "Target is already set" }
        _target = value
    }
    /**
     * Throws if read before apply has run.
     */
    val target: T get() = _target!!
    final override fun apply(target: T) {
        setTarget(target)
        val existing = target.extensions.findByType(TauGradleExtension::class.java)
        if (existing == null) {
            target.extensions.create("tau", TauGradleExtension::class.java, target)
        }
        apply()
    }
    protected abstract fun apply()
    /**
     * Reads the implementation version from this class's package manifest, or DEV if none is set.
     */
    val version: String get() = javaClass.`package`.implementationVersion ?: "DEV"
}
