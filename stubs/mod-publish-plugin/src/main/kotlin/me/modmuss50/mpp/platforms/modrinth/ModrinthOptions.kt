// Stand-in for the mod-publish-plugin library, which Maven Central does not serve (see the README).

package me.modmuss50.mpp.platforms.modrinth

object ModrinthOptions {
    /**
     * Mojang's version names that Modrinth names otherwise.
     */
    val WALL_OF_SHAME = mapOf("1.14.2 Pre-Release 4" to "1.14.2-pre4")
}
