/*
 * Applies the versioning and compression plugins to one project and checks that they reuse a
 * single tau extension, each adding its own child under it. It also checks that both record a
 * banner flag in a JVM-wide system property.
 */
package org.meldarix.gradle

import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.meldarix.gradle.compression.compression
import org.meldarix.gradle.versioning.versioning

class TauGradlePluginTest {
    @Test
    fun `both plugins share one tau extension and add their own under it`() {
        val project = ProjectBuilder.builder().build()
        project.pluginManager.apply("taugradle.versioning")
        val tau = project.tau
        project.pluginManager.apply("taugradle.compression")

        // The instance is the same before and after the second plugin is applied, so the second
        // apply did not create another tau.
        assertSame(tau, project.tau)
        assertSame(project, tau.versioning.project)
        tau.compression
        assertEquals(1, project.extensions.extensionsSchema.elements.count { it.name == "tau" })
        // The banners are printed once per JVM
        assertEquals("true", System.getProperty("taugradle.versioning.messagePrinted"))
        assertEquals("true", System.getProperty("taugradle.compression.messagePrinted"))
    }
}
