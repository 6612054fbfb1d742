/*
 * Creates a GitHub release and can upload artifact files as its assets. validate rejects artifact
 * sets in which two files share a name. publish resolves ref to a commit id in the git repository
 * found from the project root. It then connects with the access token, and apiEndpoint when set,
 * creates the release for tagName and returns one publication that points at the release page.
 */
package org.meldarix.gradle.publishing.api.target

import javax.inject.Inject
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.kohsuke.github.GHReleaseBuilder
import org.kohsuke.github.GitHubBuilder
import org.meldarix.gradle.publishing.api.PublishChannel
import org.meldarix.gradle.publishing.api.artifact.Artifact
import org.meldarix.gradle.util.contentType

abstract class GitHubPublishTarget @Inject constructor(
    name: String,
    project: Project,
) : PublishTarget(name, project) {

    init {
        // With HEAD as the default, the release targets the checked-out commit unless ref is set.
        ref.convention("HEAD")
        uploadArtifacts.convention(true)
    }

    /**
     * Read at construction; publish searches for the git directory starting here.
     */
    private val rootDir = project.rootDir

    @get:Input
    abstract val accessToken: Property<String>

    @get:Input // owner/repo
    abstract val repository: Property<String>

    @get:Input
    abstract val tagName: Property<String>

    @get:Optional
    @get:Input
    abstract val ref: Property<String>

    @get:Optional
    @get:Input
    abstract val apiEndpoint: Property<String>

    @get:Optional
    @get:Input
    abstract val uploadArtifacts: Property<Boolean>

    override fun validate(
        channel: PublishChannel,
        displayVersion: String?,
        version: String,
        changelog: String,
        artifacts: List<Artifact>,
    ) {
        // Counts file names across all artifacts. Example: if two artifacts both contain a.jar,
        // the check fails and lists a.jar as a duplicate.
        artifacts.flatMap { it.files.files }.groupingBy { it.name }.eachCount().filter { it.value > 1 }.let {
            check(it.isEmpty()) { "GitHub requires unique file names! Duplicates: ${it.keys.toList()}}" }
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
        val accessToken = accessToken.get()
        val endpoint = apiEndpoint.orNull

        // setMustExist(true) makes build fail when no repository is found.
        val repo = FileRepositoryBuilder().findGitDir(rootDir).setMustExist(true).build()
        // The ref name becomes a commit id, so the release points at that exact commit; use closes
        // the repository afterwards.
        val ref = repo.use { it.resolve(ref.get()).name }

        val artifactFiles = artifacts.flatMap { it.files.files }

        val gh =
            GitHubBuilder().withOAuthToken(accessToken).let {
                if (endpoint != null) {
                    it.withEndpoint(endpoint)
                } else {
                    it
                }
            }.build()

        val release = gh.getRepository(repository.get()).run {
            GHReleaseBuilder(this, tagName.get()).run {
                name(displayVersion ?: version)
                body(changelog)
                // Every channel except RELEASE is marked as a prerelease.
                prerelease(channel != PublishChannel.RELEASE)
                commitish(ref)
            }.create().apply {
                // Assets are uploaded only after the release exists, each with the type from
                // file.contentType.
                if (uploadArtifacts.get()) {
                    artifactFiles.forEach {
                        this.uploadAsset(it, it.contentType)
                    }
                }
            }
        }
        // The publication is named after this target and carries the release's web URL.
        return listOf(Artifact.Publication(name, release.htmlUrl.toString()))
    }
}
