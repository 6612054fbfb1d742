/*
 * Copies the input jar unchanged to the archive file, overwriting any existing file.
 */
package org.meldarix.gradle.compression.task

abstract class CopyJarTask : AbstractCompressJarTask() {
    override fun process() {
        inputJar.get().asFile.copyTo(archiveFile.get().asFile, overwrite = true)
    }
}
