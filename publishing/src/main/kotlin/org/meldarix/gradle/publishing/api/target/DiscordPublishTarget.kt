/*
 * Posts a release announcement to a Discord webhook. The message text comes from a function in
 * messageFunc, which callers set through a message overload, setMessage or one of the presets.
 * publish calls that function with the display version (or the version when there is none), the
 * version, the changelog and the publications it receives. It wraps the text with username and
 * avatarURL into a DiscordAPI.Webhook and posts it as multipart form data, attaching artifact
 * files when uploadArtifacts is true. testBuildPreset trims its build changelog so the message
 * stays under MESSAGE_CHARACTER_LIMIT, and publish returns no publications.
 */
package org.meldarix.gradle.publishing.api.target

import javax.inject.Inject
import kotlinx.serialization.encodeToString
import me.modmuss50.mpp.HttpUtils
import me.modmuss50.mpp.platforms.discord.DiscordAPI
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.meldarix.gradle.publishing.api.PublishChannel
import org.meldarix.gradle.publishing.api.artifact.Artifact
import org.meldarix.gradle.util.concat
import org.meldarix.gradle.util.contentType
import org.meldarix.gradle.util.flatLength
import org.meldarix.gradle.versioning.versioning

abstract class DiscordPublishTarget @Inject constructor(
    name: String,
    project: Project,
) : PublishTarget(name, project) {
    /**
     * Attachments default to on; releasePreset overwrites this with its own argument, which
     * defaults to false.
     */
    init {
        uploadArtifacts.convention(true)
    }

    @get:Input
    abstract val webhookURL: Property<String>

    @get:Input
    abstract val username: Property<String>

    @get:Input
    abstract val avatarURL: Property<String>

    /**
     * Arguments are display version, version, changelog and publications, in that order; publish
     * passes the display version already defaulted to the version.
     */
    @get:Input
    abstract val messageFunc: Property<(String?, String, String, List<Artifact.Publication>) -> String>

    @get:Input
    @get:Optional
    abstract val uploadArtifacts: Property<Boolean>

    /**
     * Adapter for messages that don't use the publication list; it ignores the fourth argument.
     */
    fun message(action: (String?, String, String) -> String) {
        message { displayVersion, version, changelog, _ -> action(displayVersion, version, changelog) }
    }

    fun message(action: (String?, String, String, List<Artifact.Publication>) -> String) {
        messageFunc.set(action)
        // Finalizing means the message can be chosen only once: a later call to either overload,
        // setMessage or a preset fails, because Gradle rejects changes to a finalized property.
        messageFunc.finalizeValue()
    }

    fun setMessage(content: String) {
        message { _, _, _, _ -> content }
    }

    /**
     * Builds a heading, then the changelog in an md code block with outer newlines trimmed, then
     * each publication as a markdown link, joined by " | ".
     */
    fun releasePreset(modName: String, uploadArtifacts: Boolean = false) {
        this.username.set("$modName Releases")
        this.uploadArtifacts.set(uploadArtifacts)
        this.message { displayVersion, _, changelog, publications ->
            "# $modName $displayVersion has been released!\n" +
            "Changelog: ```md\n" +
            "${ changelog.trim('\n') }\n" +
            "```\n\n" +
            publications.joinToString(" | ") { "[${it.name}](${it.url})" }
        }
    }

    fun testBuildPreset(modName: String, repoURL: String) {
        // The trailing slash is removed so that the appended "/releases/" and "/compare/" paths
        // don't get a double slash.
        val repoLink = repoURL.removeSuffix("/")
        this.username.set("$modName Test Builds")
        this.message { displayVersion, version, changelog ->
            val releaseLink = "${repoLink}/releases/${tau.versioning.releaseTag}"
            val compareLink = "${repoLink}/compare/${tau.versioning.previousReleaseObjectName}...${tau.versioning.releaseTag}"
            // Each entry keeps its newline, so the lengths counted below match the text that
            // concat produces.
            val buildChangelog = tau.versioning.commitChangeLog.split("\n").map { "$it\n" }
            val lines = arrayListOf<String>()
            lines.add(
                "# [$modName $displayVersion](<$releaseLink>) has been released!\n" +
                "Changes since last build: <$compareLink>\n"
            )
            // Index 1, so the build changelog block is later inserted between the heading and the
            // release changelog.
            val buildChangelogIndex = lines.size
            lines.add(
                "Changes since last release: ```md\n" +
                "${ changelog.trim('\n') }\n" +
                "```\n"
            )
            if (buildChangelog.isNotEmpty()) {
                val extraCodeLines = arrayListOf("```\n", "```\n")
                // minLength counts the heading, the release changelog and both fences;
                // minLengthWithSummary adds the summary for the case where every entry is dropped.
                val minLength = lines.flatLength + extraCodeLines.flatLength
                val minLengthWithSummary = minLength + nMore(buildChangelog.size).length
                extraCodeLines.addAll(1, buildChangelog)
                // Drop trailing build changelog entries until the message fits within Discord's limit
                if (minLengthWithSummary < MESSAGE_CHARACTER_LIMIT) {
                    // That reserve guarantees the loop stops before it reaches the opening fence;
                    // if even that total is too long, the changelog is kept whole.
                    var counter = minLength + buildChangelog.flatLength
                    // The closing fence is set aside so entries can be popped from the end, then
                    // added back after the summary.
                    val last = extraCodeLines.removeAt(extraCodeLines.lastIndex)
                    var i = 0
                    // The summary length is reserved even at i = 0. Example: counter 2050 from
                    // five 30-character entries; 2065, 2035 and 2005 each fail, so three entries
                    // go, 1960 + 15 fits, and "(and 3 more...)" is added.
                    while (counter + nMore(i).length >= MESSAGE_CHARACTER_LIMIT) {
                        counter -= extraCodeLines.removeAt(extraCodeLines.lastIndex).length
                        i++
                    }
                    if (i != 0) {
                        extraCodeLines.add(nMore(i))
                    }
                    extraCodeLines.add(last)
                }
                lines.addAll(buildChangelogIndex, extraCodeLines)
            }
            lines.concat()
        }
    }

    override fun publish(
        channel: PublishChannel,
        displayVersion: String?,
        version: String,
        changelog: String,
        artifacts: List<Artifact>,
        publications: List<Artifact.Publication>,
    ): List<Artifact.Publication> {
        val http = HttpUtils()
        val webhookURL = webhookURL.get()
        val username = username.get()
        val avatarURL = avatarURL.get()
        val webhook =
            DiscordAPI.Webhook(
                messageFunc.get()(displayVersion ?: version, version, changelog, publications),
                username,
                avatarURL,
            )
        val request =
            Request.Builder()
                .url(webhookURL)
                .post(
                    MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart(
                            "payload_json",
                            http.json.encodeToString(webhook),
                        )
                        .let {
                            // Files from all artifacts are numbered files[0], files[1] and onward
                            // in order; a content type that can't be parsed becomes a null media
                            // type.
                            if (uploadArtifacts.get()) {
                                var i = 0
                                artifacts.flatMap { it.files.files }.fold(it) { acc, file ->
                                    acc.addFormDataPart(
                                        "files[${i++}]", file.name, file.asRequestBody(file.contentType.toMediaTypeOrNull())
                                    )
                                }
                            } else it
                        }.build()
                )
                .header("Content-Type", "multipart/form-data")
                .build()
        http.send(request)
        // A webhook post yields no publication links.
        return emptyList()
    }

    companion object {
        const val MESSAGE_CHARACTER_LIMIT = 2000
        private fun nMore(n: Int) = "(and $n more...)"
    }
}
