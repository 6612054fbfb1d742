/*
 * Checks, on a real Gradle project in a temporary directory, that compression tasks created
 * through the tau extension replace the jar task's output. The tests cover JSON minified or pretty
 * printed by entry name, a custom processor applied, a plain copy left byte-identical, and the
 * abstract base type refused.
 */
package org.meldarix.gradle.compression

import java.io.File
import java.util.jar.JarFile
import org.gradle.api.Project
import org.gradle.api.tasks.bundling.Jar
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.meldarix.gradle.compression.task.AbstractCompressJarTask
import org.meldarix.gradle.compression.task.CopyJarTask
import org.meldarix.gradle.compression.task.JarEntryModificationTask
import org.meldarix.gradle.runner.runTasks
import org.meldarix.gradle.tau

class CompressionExtensionTest {
    @TempDir
    lateinit var dir: File

    /**
     * Indented JSON with a trailing newline, so any entry left unprocessed compares equal to it
     * character for character.
     */
    private val json = "{\n  \"a\": [1, 2],\n  \"b\": {\"c\": true}\n}\n"

    /**
     * Each test gets a fresh project with one .json, one .mcmeta and one .txt file under src, and
     * a jar task writing libs/mod.jar.
     */
    private fun project(): Pair<Project, Jar> {
        File(dir, "src/data").mkdirs()
        File(dir, "src/data/a.json").writeText(json)
        File(dir, "src/data/b.mcmeta").writeText(json)
        File(dir, "src/readme.txt").writeText("text")
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("taugradle.compression")
        val jar = project.tasks.create("jar", Jar::class.java) {
            from("src")
            archiveFileName.set("mod.jar")
            destinationDirectory.set(File(dir, "libs"))
        }
        return project to jar
    }

    /**
     * Reads every jar entry into a map from name to text; the manifest appears as an entry too.
     */
    private fun entries(file: File) = JarFile(file).use { jar ->
        jar.entries().toList().associate { it.name to jar.getInputStream(it).readBytes().decodeToString() }
    }

    @Test
    fun `the compressed jar takes the jar's place`() {
        val (project, jar) = project()
        // With no name given, the task is expected to be called compressJar.
        val task = project.tau.compression.compress<JarEntryModificationTask>(jar) {
            // The assertions below expect MINIFY without a predicate to change a.json and leave
            // b.mcmeta untouched, while the custom processor uppercases only the .txt entry.
            json(JsonShrinkingType.MINIFY)
            process { name, data -> if (name.endsWith(".txt")) data.decodeToString().uppercase().encodeToByteArray() else data }
        }
        assertEquals("compressJar", task.name)

        // Running only jar is enough: the compressed result is expected at the jar's own output
        // path afterwards.
        runTasks(project, listOf("jar"))

        val compressed = entries(File(dir, "libs/mod.jar"))
        assertEquals("{\"a\":[1,2],\"b\":{\"c\":true}}", compressed["data/a.json"])
        assertEquals(json, compressed["data/b.mcmeta"])
        assertEquals("TEXT", compressed["readme.txt"])
        assertEquals(listOf("META-INF/MANIFEST.MF", "data/a.json", "data/b.mcmeta", "readme.txt"), compressed.keys.sorted())
        // The unmodified jar is expected to be kept as original.jar in the compression task's
        // temporary directory.
        assertEquals("text", entries(File(task.temporaryDir, "original.jar"))["readme.txt"])
    }

    @Test
    fun `json is pretty printed for the names that pass`() {
        val (project, jar) = project()
        project.tau.compression.compress<JarEntryModificationTask>(jar) {
            json(JsonShrinkingType.PRETTY_PRINT) { it.endsWith(".mcmeta") }
        }

        runTasks(project, listOf("jar"))

        val compressed = entries(File(dir, "libs/mod.jar"))
        // kotlinx pretty printing indents by four spaces and adds no trailing newline, unlike the
        // source text.
        assertEquals("{\n    \"a\": [\n        1,\n        2\n    ],\n    \"b\": {\n        \"c\": true\n    }\n}", compressed["data/b.mcmeta"])
        assertEquals(json, compressed["data/a.json"])
    }

    @Test
    fun `a copy is identical and the base task is refused`() {
        val (project, jar) = project()
        val task = project.tau.compression.compress<CopyJarTask>(jar)

        runTasks(project, listOf("jar"))

        // The copy task's output must match the kept original byte for byte.
        assertArrayEquals(File(task.temporaryDir, "original.jar").readBytes(), File(dir, "libs/mod.jar").readBytes())
        // Requesting the abstract base class is expected to throw IllegalArgumentException, even
        // under a distinct task name.
        assertThrows<IllegalArgumentException> { project.tau.compression.compress<AbstractCompressJarTask>(jar, "other") }
    }
}
