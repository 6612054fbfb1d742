package org.meldarix.gradle.runner

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.bundling.AbstractArchiveTask
import org.meldarix.gradle.compression.JsonShrinkingType
import org.meldarix.gradle.compression.compression
import org.meldarix.gradle.compression.task.JarEntryModificationTask
import org.meldarix.gradle.tau

/**
 * The example's compression step, standing where buildSrc would: compress<T> can only be called from Kotlin.
 */
class ExampleCompressionPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.tau.compression.compress<JarEntryModificationTask>(project.tasks.named("jar", AbstractArchiveTask::class.java)) {
            json(JsonShrinkingType.MINIFY)
        }
    }
}
