/*
 * Creates a compression task that takes over an archive task's output path. The new task writes to
 * the archive's configured directory and file name. The archive task is redirected to write
 * "original.<extension>" into the compression task's temporary directory, and that file becomes
 * the input jar. dependsOn runs the archive first, and finalizedBy schedules compression whenever
 * the archive runs.
 */
package org.meldarix.gradle.compression

import org.gradle.api.Action
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.bundling.AbstractArchiveTask
import org.meldarix.gradle.TauGradleExtension
import org.meldarix.gradle.compression.task.AbstractCompressJarTask
import org.meldarix.gradle.util.capitalized

abstract class CompressionExtension {
	inline fun <reified T : AbstractCompressJarTask> compress(
		task: AbstractArchiveTask,
		name: String = "compress" + task.name.capitalized(),
		block: Action<T>,
	): T {
		// Only concrete subclasses are accepted; naming the abstract base fails with
		// IllegalArgumentException.
		require(T::class != AbstractCompressJarTask::class) { "Cannot compress with ${T::class.simpleName}" }
		return task.project.tasks.create(name, T::class.java) {
			// The compressed jar takes the archive's place; the original is moved into the temporary dir
			destinationDirectory.set(task.destinationDirectory.get())
			archiveFileName.set(task.archiveFileName.get())
			task.destinationDirectory.set(temporaryDir)
			task.archiveFileName.set("original.${task.archiveExtension.get()}")
			inputJar.set(task.archiveFile)
			dependsOn(task)
			task.finalizedBy(this)
			block.execute(this)
		}
	}
	
	inline fun <reified T : AbstractCompressJarTask> compress(
		task: TaskProvider<out AbstractArchiveTask>,
		name: String = "compress" + task.name.capitalized(),
		block: Action<T>,
	): T {
		// Calling get() realizes the archive task at once instead of leaving it lazy.
		val archiveTask = task.get()
		require(T::class != AbstractCompressJarTask::class) { "Cannot compress with ${T::class.simpleName}" }
		return archiveTask.project.tasks.create(name, T::class.java) {
			// The compressed jar takes the archive's place; the original is moved into the temporary dir
			destinationDirectory.set(archiveTask.destinationDirectory.get())
			archiveFileName.set(archiveTask.archiveFileName.get())
			archiveTask.destinationDirectory.set(temporaryDir)
			archiveTask.archiveFileName.set("original.${archiveTask.archiveExtension.get()}")
			inputJar.set(archiveTask.archiveFile)
			dependsOn(archiveTask)
			archiveTask.finalizedBy(this)
			block.execute(this)
		}
	}
	
	inline fun <reified T : AbstractCompressJarTask> compress(
		task: AbstractArchiveTask,
		name: String = "compress" + task.name.capitalized(),
	): T = compress(task, name) {}
	
	inline fun <reified T : AbstractCompressJarTask> compress(
		task: TaskProvider<out AbstractArchiveTask>,
		name: String = "compress" + task.name.capitalized(),
	): T = compress(task.get(), name)
}

/**
 * getByType throws if the compression extension has not been registered on this extension.
 */
val TauGradleExtension.compression: CompressionExtension
	get() = extensions.getByType(CompressionExtension::class.java)

inline fun TauGradleExtension.compression(
	action: CompressionExtension.() -> Unit
) = compression.action()
