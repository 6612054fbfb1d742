/*
 * Rewrites a jar by loading every file entry into memory, passing each entry's bytes through the
 * registered processors in the order they were added, and writing the results to the archive file
 * at maximum deflate compression. Processors are added through process or json before the
 * no-argument process runs.
 */
package org.meldarix.gradle.compression.task

import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.Deflater
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Input
import org.meldarix.gradle.compression.JsonShrinkingType
import org.meldarix.gradle.compression.entryprocessing.EntryProcessors

abstract class JarEntryModificationTask : AbstractCompressJarTask() {
    @get:Input
    protected abstract val processors: ListProperty<(name: String, data: ByteArray) -> ByteArray>

    /**
     * Appends a processor; it receives the entry name and the bytes returned by the previous
     * processor.
     */
    fun process(processor: (name: String, data: ByteArray) -> ByteArray) {
        processors.add(processor)
    }

    fun json(type: JsonShrinkingType?, shouldRun: (String) -> Boolean = { it.endsWith(".json") }) {
        processors.add(
            when(type) {
                null -> EntryProcessors.PASS
                JsonShrinkingType.MINIFY -> EntryProcessors.jsonMinifier(shouldRun)
                JsonShrinkingType.PRETTY_PRINT -> EntryProcessors.jsonPrettyPrinter(shouldRun)
            }
        )
    }

    /**
     * Directory entries are dropped, and each written entry keeps only its name, not the source
     * entry's timestamps or other metadata.
     */
    override fun process() {
        val contents = mutableMapOf<String, ByteArray>()

        JarFile(inputJar.get().asFile).use { jar ->
            jar.entries().asSequence().forEach { entry ->
                if (!entry.isDirectory)
                    contents[entry.name] = jar.getInputStream(entry).readBytes()
            }
        }

        JarOutputStream(archiveFile.get().asFile.outputStream()).use { out ->
            out.setLevel(Deflater.BEST_COMPRESSION)

            // The fold chains the processors; with none registered, the original bytes are written
            // unchanged.
            contents.forEach { (name, data) ->
                val processed = processors.get().fold(data) { data, processor ->
                    processor(name, data)
                }
                out.putNextEntry(JarEntry(name))

                out.write(processed)
                out.closeEntry()
            }

            out.finish()
        }
    }
}
