// Stand-in for the mod-publish-plugin library, which Maven Central does not serve (see the README).

package me.modmuss50.mpp

interface PlatformDependency {
    enum class DependencyType {
        EMBEDDED,
        REQUIRED,
        OPTIONAL,
        INCOMPATIBLE,
    }
}
