/*
 * Prints a version banner once per JVM, guarded by a system property, and registers
 * CompressionExtension as "compression" under the tau extension.
 */
package org.meldarix.gradle.compression

import org.gradle.api.Project
import org.meldarix.gradle.TauGradlePlugin
import org.meldarix.gradle.tau

class CompressionPlugin : TauGradlePlugin<Project>() {
	
	override fun apply() {
		if (!System.getProperty("taugradle.compression.messagePrinted").toBoolean()) {
			System.setProperty("taugradle.compression.messagePrinted", "true")
			target.logger.lifecycle("[TauGradle] Compression plugin v$version")
		}
		target.tau.extensions.create("compression", CompressionExtension::class.java)
	}
	
}
