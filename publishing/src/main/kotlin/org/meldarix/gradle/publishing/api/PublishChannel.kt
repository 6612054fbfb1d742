/*
 * Pairs each versioning release channel with the release type handed to the publishing library:
 * dev builds become alpha, pre-releases and release candidates become beta, and releases become
 * stable.
 */
package org.meldarix.gradle.publishing.api

import me.modmuss50.mpp.ReleaseType
import org.meldarix.gradle.versioning.ReleaseChannel

enum class PublishChannel(val releaseChannel: ReleaseChannel, internal val releaseType: ReleaseType) {
	DEV_BUILD(ReleaseChannel.DEV_BUILD, ReleaseType.ALPHA),
	PRE_RELEASE(ReleaseChannel.PRE_RELEASE, ReleaseType.BETA),
	RELEASE_CANDIDATE(ReleaseChannel.RELEASE_CANDIDATE, ReleaseType.BETA),
	RELEASE(ReleaseChannel.RELEASE, ReleaseType.STABLE),
	;

	val suffix get() = releaseChannel.suffix

	companion object {
		/**
		 * Returns the first entry whose releaseChannel matches, and throws NoSuchElementException
		 * when no entry matches.
		 */
		fun valueOf(releaseChannel: ReleaseChannel): PublishChannel = PublishChannel.entries.first { it.releaseChannel == releaseChannel }
	}
}
