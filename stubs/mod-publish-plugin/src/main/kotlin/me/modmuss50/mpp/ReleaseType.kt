// Stand-in for the mod-publish-plugin library, which Maven Central does not serve (see the README).

package me.modmuss50.mpp

enum class ReleaseType {
    ALPHA,
    BETA,
    STABLE,
}
