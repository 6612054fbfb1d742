package org.meldarix.gradle.versioning

import org.gradle.api.Project
import org.meldarix.gradle.TauGradlePlugin
import org.meldarix.gradle.tau

class VersioningPlugin : TauGradlePlugin<Project>() {

    override fun apply() {
        // A JVM-wide system property, so the banner prints once per JVM across all projects.
        if (!System.getProperty("taugradle.versioning.messagePrinted").toBoolean()) {
            System.setProperty("taugradle.versioning.messagePrinted", "true")
            target.logger.lifecycle("[TauGradle] Versioning plugin v$version")
        }
        target.tau.extensions.create("versioning", VersioningExtension::class.java, target)
    }

}
