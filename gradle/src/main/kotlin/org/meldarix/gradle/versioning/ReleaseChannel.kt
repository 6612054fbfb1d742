package org.meldarix.gradle.versioning

/**
 * The suffix goes between the patch and the counter of a release tag, e.g. "1.2.3-rc.1"; RELEASE has none.
 */
enum class ReleaseChannel(val suffix: String?) {
    DEV_BUILD("dev"),
    PRE_RELEASE("pre"),
    RELEASE_CANDIDATE("rc"),
    RELEASE(null),
}
