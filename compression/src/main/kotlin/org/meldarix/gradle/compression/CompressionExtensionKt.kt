@file:JvmName("CompressionExtensionKt")

package org.meldarix.gradle.compression

import org.meldarix.gradle.TauGradleExtension

/**
 * getByType throws if the compression plugin has not been applied.
 */
val TauGradleExtension.compression: CompressionExtension
	get() = extensions.getByType(CompressionExtension::class.java)

inline fun TauGradleExtension.compression(
	action: CompressionExtension.() -> Unit
) = compression.action()
