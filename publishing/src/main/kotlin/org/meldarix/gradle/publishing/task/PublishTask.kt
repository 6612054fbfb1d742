/*
 * Gradle task that reads channel, version and changelog inputs and drives publishing through a
 * list of targets: it rejects any target declaring no channels, validates against all of them,
 * then publishes through the matching ones in list order.
 */
package org.meldarix.gradle.publishing.task

import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault
import org.meldarix.gradle.publishing.api.PublishChannel
import org.meldarix.gradle.publishing.api.artifact.Artifact
import org.meldarix.gradle.publishing.api.target.PublishTarget

/**
 * Validates the artifacts against every target, then publishes them to the targets supporting the selected channel.
 */
@DisableCachingByDefault
abstract class PublishTask : DefaultTask() {
    @get:Input
    abstract val channel: Property<PublishChannel>

    @get:Input
    @get:Optional
    abstract val displayVersion: Property<String>

    @get:Input
    abstract val version: Property<String>

    @get:Input
    abstract val changelog: Property<String>

    /**
     * Filled by callers before execution and marked internal, so its contents are not tracked as
     * task inputs.
     */
    @get:Internal
    val artifacts = ArrayList<Artifact>()

    @get:Internal
    val targets = ArrayList<PublishTarget>()

    init {
        notCompatibleWithConfigurationCache("Serialization issues")
        group = "publishing"
        // Never considered up to date, so the task reruns even when all inputs are unchanged.
        outputs.upToDateWhen { false }
        // A null convention leaves the value absent unless set, which orNull below turns into
        // null.
        displayVersion.convention(null as String?)
    }

    @TaskAction
    fun publish() {
        val channel = channel.get()
        val displayVersion = displayVersion.orNull
        val version = version.get()
        val changelog = changelog.get()

        if (targets.any { it.supportedChannels.get().isEmpty() }) {
            throw IllegalStateException("Release targets must have at least one `supportedChannel`!")
        }

        // Every target validates, including ones skipped below for lacking the channel, so any
        // failure stops the task before anything is published.
        targets.forEach { it.validate(channel, displayVersion, version, changelog, artifacts) }

        // Each target is handed the publications of the targets before it.
        targets.filter { it.supportedChannels.get().contains(channel) }.fold(emptyList<Artifact.Publication>()) { publications, target ->
            publications + target.publish(channel, displayVersion, version, changelog, artifacts, publications)
        }
    }
}
