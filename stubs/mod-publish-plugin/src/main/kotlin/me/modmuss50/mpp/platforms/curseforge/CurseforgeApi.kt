// Stand-in for the mod-publish-plugin library, which Maven Central does not serve (see the README).

package me.modmuss50.mpp.platforms.curseforge

import kotlinx.serialization.Serializable

object CurseforgeApi {
    @Serializable
    data class GameVersionType(val id: Int, val slug: String)

    @Serializable
    data class GameVersion(val id: Int, val gameVersionTypeID: Int, val name: String)
}
