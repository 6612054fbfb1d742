/*
 * Builds a throwaway Git repository with release tags and checks how the versioning extension
 * derives versions. The cases are the next patch after the latest release, per-channel counters
 * taken from existing tags, dev builds without a counter, build metadata after a plus, and
 * rebuilds that reuse the latest tag.
 */
package org.meldarix.gradle.versioning

import java.io.File
import org.eclipse.jgit.api.Git
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.meldarix.gradle.tau

class VersioningExtensionTest {
    @TempDir
    lateinit var dir: File

    private lateinit var git: Git

    private fun commit(message: String) = git.commit().setMessage(message).setAuthor("Dev", "dev@example.org").call()

    /**
     * Tags carry the release/ prefix, the same prefix the extension's releaseTag is expected to
     * produce.
     */
    private fun tag(name: String) = git.tag().setName("release/$name").call()

    // A repository tagged release/1.2.0, release/1.2.1-rc.1 and release/1.2.1, with two commits after the last
    private fun versioning(): VersioningExtension {
        git = Git.init().setDirectory(dir).call()
        commit("Initial"); tag("1.2.0")
        commit("Fix"); tag("1.2.1-rc.1")
        commit("Release"); tag("1.2.1")
        commit("Feature A")
        commit("Feature B")
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("taugradle.versioning")
        return project.tau.versioning
    }

    @Test
    fun `a release gives the next patch and the commits since the last release`() {
        val versioning = versioning()

        // The latest release tag on the 1.2 line is 1.2.1, so a new RELEASE takes patch 2: 1.2.2.
        assertEquals("1.2.2", versioning.version("1.2", "RELEASE", null, false))
        assertEquals("release/1.2.2", versioning.releaseTag)
        assertEquals("release/1.2.1", versioning.previousReleaseObjectName)
        // Newest first, and only the two commits after the release/1.2.1 tag.
        assertEquals(listOf("Feature B", "Feature A"), versioning.commitsSincePreviousRelease.map { it.shortMessage })
        assertEquals(2, versioning.commitChangeLog.lines().size)
        assertEquals(true, versioning.commitChangeLog.lines()[0].endsWith("] Feature B (Dev)"))
    }

    @Test
    fun `channels count their own builds, dev builds have no counter and metadata stays out of the tag`() {
        val versioning = versioning()

        assertEquals("1.2.2-rc.1", versioning.version("1.2", ReleaseChannel.RELEASE_CANDIDATE))
        // Tagging the first candidate makes the next candidate count 2. Pre-release still starts
        // at 1 because its channel has no tag yet.
        tag("1.2.2-rc.1")
        assertEquals("1.2.2-rc.2", versioning.version("1.2", ReleaseChannel.RELEASE_CANDIDATE))
        assertEquals("1.2.2-pre.1", versioning.version("1.2", ReleaseChannel.PRE_RELEASE))
        assertEquals("1.2.2-dev", versioning.version("1.2", null as ReleaseChannel?))
        assertEquals(ReleaseChannel.DEV_BUILD, versioning.releaseChannel)
        // Metadata is appended after a plus and is kept out of versionNoMetadata and the tag.
        assertEquals("1.2.2-dev+build.7", versioning.version("1.2", null, "build.7"))
        assertEquals("1.2.2-dev", versioning.versionNoMetadata)
        assertEquals("release/1.2.2-dev", versioning.releaseTag)
    }

    @Test
    fun `a rebuild gives the last release again on its channel`() {
        val versioning = versioning()

        assertEquals("1.2.1", versioning.version("1.2", null, null, isRebuild = true))
        tag("1.2.2-rc.1")
        // Once the rc tag exists, a rebuild returns that candidate and the channel becomes
        // RELEASE_CANDIDATE, because it is now the latest tag.
        assertEquals("1.2.2-rc.1", versioning.version("1.2", null, null, isRebuild = true))
        assertEquals(ReleaseChannel.RELEASE_CANDIDATE, versioning.releaseChannel)
    }
}
