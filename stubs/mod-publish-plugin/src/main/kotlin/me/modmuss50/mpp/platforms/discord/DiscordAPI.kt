// Stand-in for the mod-publish-plugin library, which Maven Central does not serve (see the README).

package me.modmuss50.mpp.platforms.discord

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object DiscordAPI {
    @Serializable
    data class Webhook(
        val content: String?,
        val username: String?,
        @SerialName("avatar_url") val avatarUrl: String?,
    )
}
