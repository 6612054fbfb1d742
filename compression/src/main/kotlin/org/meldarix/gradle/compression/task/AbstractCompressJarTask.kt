/*
 * A Gradle task base whose only action hands off to the subclass's process(). The output file is
 * derived from destinationDirectory and archiveFileName, so up-to-date checks see inputJar and
 * that combined path.
 */
package org.meldarix.gradle.compression.task

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Reads inputJar and writes the compressed jar to archiveFileName in destinationDirectory.
 */
abstract class AbstractCompressJarTask : DefaultTask() {
    @get:InputFile
    abstract val inputJar: RegularFileProperty

    /**
     * Marked internal because it already reaches the output through archiveFile.
     */
    @get:Internal
    abstract val destinationDirectory: DirectoryProperty

    @get:Internal
    abstract val archiveFileName: Property<String>

    /**
     * Evaluated on each access as a provider, so it resolves lazily once both properties are set.
     */
    @get:OutputFile
    val archiveFile: Provider<RegularFile>
        get() = destinationDirectory.file(archiveFileName)

    abstract fun process()

    @TaskAction
    fun compress() = process()
}
