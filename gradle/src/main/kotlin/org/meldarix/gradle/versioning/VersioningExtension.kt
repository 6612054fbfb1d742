package org.meldarix.gradle.versioning

import io.github.z4kn4fein.semver.toVersion
import io.github.z4kn4fein.semver.toVersionOrNull
import io.github.z4kn4fein.semver.withoutSuffixes
import kotlin.properties.Delegates
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.util.SystemReader
import org.gradle.api.Project
import org.meldarix.gradle.TauGradleExtension
import org.meldarix.gradle.util.withoutPatch

abstract class VersioningExtension(val project: Project) {

    companion object {
        init {
            // unless system config is already disabled, hide PATH from JGit so it does not look up the system git config
            SystemReader.getInstance().also { r ->
                if (r.getenv("GIT_CONFIG_NOSYSTEM").isNullOrEmpty()) {
                    // This runs once when the class loads and replaces JGit's reader for the whole
                    // process.
                    SystemReader.setInstance(object : SystemReader.Delegate(r) {
                        override fun getenv(key: String): String? {
                            if (key == "PATH") {
                                return null
                            }
                            return super.getenv(key)
                        }
                    })
                }
            }
        }
    }

    val releaseTagPrefix = "release/"

    lateinit var releaseTags: List<Ref>
        private set
    var isRelease by Delegates.notNull<Boolean>()
        private set
    lateinit var releaseChannel: ReleaseChannel
        private set
    var patch by Delegates.notNull<Int>()
        private set
    var metadata: String? = null
        private set
    lateinit var versionNoMetadata: String
        private set
    lateinit var version: String
        private set
    lateinit var releaseTag: String
        private set
    lateinit var previousReleaseObjectName: String
        private set
    lateinit var previousReleaseObjectID: ObjectId
        private set
    lateinit var commitsSincePreviousRelease: List<RevCommit>
        private set
    lateinit var commitChangeLog: String
        private set

    fun version(baseVersion: String, channel: Any?, metadata: String? = null, isRebuild: Boolean = false): String {
        // Any non-String channel is treated as null, meaning a dev build. An unknown channel name
        // makes `valueOf` throw.
        return version(baseVersion, (channel as? String)?.let { ReleaseChannel.valueOf(it) }, metadata, isRebuild)
    }

    fun version(baseVersion: String, channel: ReleaseChannel?, metadata: String? = null, isRebuild: Boolean = false): String {
        // This searches upward from the root directory for a git dir and throws if none exists.
        val repo = FileRepositoryBuilder().findGitDir(project.rootDir).setMustExist(true).build()
        return repo.use { configure(it, baseVersion, channel, metadata, isRebuild) }
    }

    // This may throw an exception if the commit history lacks the necessary base for calculating commitsSincePreviousRelease - make sure to fetch full tags & commit history!
    internal fun configure(repo: Repository, baseVersionString: String, channel: ReleaseChannel?, metadata: String?, isRebuild: Boolean): String {
        // Isolate HEAD as the current commit - we only care about tags which are in our commit history.
        val headObjectId = repo.resolve("HEAD") ?: throw IllegalArgumentException("Repository HEAD is null")
        val git = Git(repo)
        val log = git.log().call().toList()
        val includeCommits = log.map { it.toObjectId() }.toHashSet() // set for fast membership lookup
        // The base is cut to major.minor, so tag filtering compares only those parts.
        val baseVersion = baseVersionString.toVersion(false).withoutPatch().withoutSuffixes()

        // Isolate the release tag list the versioning system actually cares about:
        // release tags in our commit history from earlier versions or from the current major/minor
        repo.refDatabase.getRefsByPrefix(Constants.R_TAGS + releaseTagPrefix)
            .map { repo.refDatabase.peel(it) ?: it } // peel annotated tags off
            .filter { it.peeledObjectId?.let { tid -> includeCommits.contains(tid) } ?: includeCommits.contains(it.objectId) } // only include tags in our commit history
            .filter { tag -> tag.name.removePrefix(Constants.R_TAGS + releaseTagPrefix).toVersionOrNull(true)?.withoutPatch()?.withoutSuffixes()?.let { tagVersion ->
                // only include released tags from earlier releases OR current release minor version
                tagVersion <= baseVersion || (tagVersion.major == baseVersion.major && tagVersion.minor == baseVersion.minor)
            } == true }
            .let { releaseTags = it.sortedWith(compareBy { releaseVersion -> releaseVersion.name.removePrefix(Constants.R_TAGS).removePrefix(releaseTagPrefix).toVersionOrNull(true) }).reversed() }

        // A rebuild counts as a release even when no channel is passed.
        isRelease = channel != null || isRebuild
        // Rebuilds reuse the latest release's patch and build numbers
        val releaseIncrement = if (isRebuild) 0 else 1

        releaseChannel = if (isRebuild) {
            // `releaseTags` is sorted highest version first, so this is the latest release. A
            // rebuild with no release tags throws here.
            val lastReleaseString = releaseTags.first().name.removePrefix(Constants.R_TAGS)
            // last build was not on reference channel, try to rebuild on same channel
            val matchingChannel = Regex("-(\\w+)\\.\\d+\$").find(lastReleaseString)?.groupValues?.get(1)
            if (matchingChannel != null) {
                // This throws unless exactly one channel has this suffix.
                ReleaseChannel.entries.single { it.suffix == matchingChannel }
            } else {
                ReleaseChannel.RELEASE
            }
        } else if (!isRelease) {
            ReleaseChannel.DEV_BUILD
        } else {
            // A non-null channel is guaranteed here, because `isRelease` is true and this is not a
            // rebuild.
            channel!!
        }

        // The tag prefix uses the base string exactly as given, so "1.2" and "1.2.0" select
        // different tags.
        val minorVersion = baseVersionString

        val patchTagPrefix = releaseTagPrefix + minorVersion + '.'
        val patchAndChannelVersionsList: List<String> = releaseTags
            .map { it.name.removePrefix(Constants.R_TAGS) }
            .filter { it.startsWith(patchTagPrefix) }
            .map { it.substring(patchTagPrefix.length) }

        // the highest patch number is only incremented once a plain release of that patch exists,
        // i.e: if only 0.0.8-rc.2 exists, the patch stays 8; once 0.0.8 exists, it becomes 9.
        this.patch = patchAndChannelVersionsList.maxOfOrNull { it.substringBefore('-').toInt() }
            ?.let { if (patchAndChannelVersionsList.contains("$it")) it + releaseIncrement else it }
            ?: 0

        var patchAndChannel = patch.toString()
        if (releaseChannel.suffix != null) {
            patchAndChannel += "-${releaseChannel.suffix}"
            // Non-release builds get the channel suffix but no counter.
            if (isRelease) {
                patchAndChannel += "."
                val similarChannelVersions = patchAndChannelVersionsList.filter { it.startsWith(patchAndChannel) }
                // With patch 8, an "rc" suffix and an existing "8-rc.2", a release gives "8-rc.3"
                // and a rebuild gives "8-rc.2". With no matching tag, the counter starts at 1.
                patchAndChannel += (similarChannelVersions.mapNotNull { it.substring(patchAndChannel.length).toIntOrNull() }.maxOrNull()?.plus(releaseIncrement) ?: 1)
            }
        }

        this.metadata = metadata
        versionNoMetadata = "$minorVersion.$patchAndChannel"
        version = when (this.metadata) {
            null -> versionNoMetadata
            else -> "$versionNoMetadata+${this.metadata}"
        }

        // Build metadata is never part of the tag name.
        releaseTag = releaseTagPrefix + versionNoMetadata

        val prevReleaseTag = releaseTags.firstOrNull()
        if (prevReleaseTag == null) {
            // `git log` starts at HEAD and lists newest first, so the last entry is the earliest
            // reachable commit. HEAD resolved above, so the list is not empty.
            val initialCommit = log.last() // this should be the earliest commit in the repository
            previousReleaseObjectID = initialCommit.id
            previousReleaseObjectName = initialCommit.name
        } else {
            previousReleaseObjectID = prevReleaseTag.peeledObjectId ?: prevReleaseTag.objectId
            previousReleaseObjectName = prevReleaseTag.name.removePrefix(Constants.R_TAGS)
        }
        // `addRange` excludes the previous release commit itself, so this is every commit
        // reachable from HEAD but not from that release.
        commitsSincePreviousRelease = git.log().addRange(previousReleaseObjectID, headObjectId).call().toList()
        commitChangeLog = commitsSincePreviousRelease.joinToString("\n") { "- [${it.abbreviate(8).name()}] ${it.shortMessage} (${it.authorIdent.name})" }

        return version
    }
}

/**
 * getByType throws if the versioning plugin has not been applied.
 */
val TauGradleExtension.versioning: VersioningExtension
    get() = extensions.getByType(VersioningExtension::class.java)

inline fun TauGradleExtension.versioning(
    action: VersioningExtension.() -> Unit
) = versioning.action()
