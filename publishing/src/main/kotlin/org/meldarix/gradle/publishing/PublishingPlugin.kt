/*
 * Sets up the publishing plugin: it logs a version banner, then registers the "publishing"
 * extension for the target project under the project's tau extensions.
 */
package org.meldarix.gradle.publishing

import org.gradle.api.Project
import org.meldarix.gradle.TauGradlePlugin
import org.meldarix.gradle.tau

class PublishingPlugin : TauGradlePlugin<Project>() {
	override fun apply() {
		// The flag is a JVM system property, so the banner prints once per JVM even when several
		// projects apply the plugin.
		if(!System.getProperty("taugradle.publishing.messagePrinted").toBoolean()) {
			System.setProperty("taugradle.publishing.messagePrinted", "true")
			target.logger.lifecycle("[TauGradle] Publishing plugin v${version}")
		}
		target.tau.extensions.create("publishing", PublishingExtension::class.java, target)
	}
}
