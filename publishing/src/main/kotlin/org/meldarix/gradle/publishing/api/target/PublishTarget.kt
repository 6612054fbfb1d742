package org.meldarix.gradle.publishing.api.target

import me.modmuss50.mpp.HttpUtils
import okhttp3.Request
import org.gradle.api.Named
import org.gradle.api.Project
import org.gradle.api.provider.SetProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.meldarix.gradle.TauGradleExtension
import org.meldarix.gradle.publishing.api.PublishChannel
import org.meldarix.gradle.publishing.api.artifact.Artifact
import org.meldarix.gradle.tau

/**
 * A place the publish task sends a release to, when supportedChannels holds its channel.
 */
abstract class PublishTarget(
    private val name: String,
    project: Project,
) : Named {
    @Internal
    override fun getName(): String = name

    @get:Internal
    protected val tau: TauGradleExtension = project.tau

    @get:Input
    abstract val supportedChannels: SetProperty<PublishChannel>

    /**
     * Runs for every target before anything is published; throws to stop the publish task.
     */
    open fun validate(
        channel: PublishChannel,
        displayVersion: String?,
        version: String,
        changelog: String,
        artifacts: List<Artifact>,
    ) {}

    /**
     * publications holds what the targets before this one made; returns what this one made.
     */
    abstract fun publish(
        channel: PublishChannel,
        displayVersion: String?,
        version: String,
        changelog: String,
        artifacts: List<Artifact>,
        publications: List<Artifact.Publication>,
    ): List<Artifact.Publication>

    /**
     * Returns the response body; throws with the request and the response when it fails.
     */
    protected fun HttpUtils.send(request: Request): String =
        httpClient.newCall(request).execute().use {
            val body = it.body?.string()
            if (!it.isSuccessful) {
                // redact() hides the URL path, which may hold credentials (a webhook's), before it
                // reaches the build log.
                error("REQUEST: ${request.method} ${request.url.redact()}\n\nRESPONSE: ${it.code} ${it.message}\n\nRESPONSE BODY:\n$body", )
            }
            body ?: ""
        }
}
