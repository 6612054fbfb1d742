/*
 * Opens the git repository that holds the project root, resolves ref to a commit, makes a
 * lightweight tag named tagName on it and pushes only that tag to remote. The publish fails when
 * any remote ref update comes back other than OK. It returns no publications, so the targets after
 * it receive nothing new from it.
 */
package org.meldarix.gradle.publishing.api.target

import javax.inject.Inject
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.transport.RefSpec
import org.eclipse.jgit.transport.RemoteRefUpdate
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.meldarix.gradle.publishing.api.PublishChannel
import org.meldarix.gradle.publishing.api.artifact.Artifact

/**
 * Tags the commit that ref names and pushes the tag to a remote. It makes no publication link.
 */
abstract class GitTagPublishTarget @Inject constructor(
    name: String,
    project: Project,
) : PublishTarget(name, project) {

    /**
     * ref and remote are optional inputs; when they are left unset they fall back to HEAD and
     * origin.
     */
    init {
        ref.convention("HEAD")
        remote.convention("origin")
    }

    /**
     * Captured at construction, so publish works from a plain File instead of going back to the
     * Project.
     */
    private val rootDir = project.rootDir

    @get:Input
    abstract val tagName: Property<String>

    @get:Optional
    @get:Input
    abstract val ref: Property<String>

    @get:Optional
    @get:Input
    abstract val remote: Property<String>

    override fun publish(
        channel: PublishChannel,
        displayVersion: String?,
        version: String,
        changelog: String,
        artifacts: List<Artifact>,
        publications: List<Artifact.Publication>,
    ): List<Artifact.Publication> {
        // Throws if rootDir has no git directory.
        FileRepositoryBuilder().findGitDir(rootDir).setMustExist(true).build().use { repo ->
            val git = Git(repo)
            // Resolves a ref expression, such as the tests' HEAD~1, to the commit that gets
            // tagged.
            val commit = repo.parseCommit(repo.resolve(ref.get()))
            // An unannotated tag points straight at the commit, so the remote tag's object id
            // equals the commit id. The tag exists only locally until the push.
            val tag = git.tag().setName(tagName.get()).setObjectId(commit).setAnnotated(false).call()
            // tag.name is the full ref, for example refs/tags/v1, so the refspec pushes just that
            // tag to the same name.
            git.push().setRemote(remote.get()).setRefSpecs(RefSpec("${tag.name}:${tag.name}")).call().forEach { result ->
                result.remoteUpdates.forEach {
                    // A push the remote refuses comes back as a status, not an exception, so each
                    // update is checked and any non-OK status fails with its message.
                    check(it.status == RemoteRefUpdate.Status.OK) { "Pushing ${it.remoteName} to ${remote.get()}: ${it.status} ${it.message ?: ""}" }
                }
            }
        }
        return emptyList()
    }
}
