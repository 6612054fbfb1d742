// Stand-in for the mod-publish-plugin library, which Maven Central does not serve (see the README).

package me.modmuss50.mpp

import kotlinx.serialization.Serializable
import okhttp3.Request

/**
 * Reads Mojang's version manifest, from the address that the system property mpp.minecraftVersionManifest sets.
 */
class MinecraftApi {
    @Serializable
    data class Version(val id: String, val type: String)

    @Serializable
    private data class Manifest(val versions: List<Version>)

    val versions: List<Version>
        get() {
            val http = HttpUtils()
            val url = System.getProperty("mpp.minecraftVersionManifest", "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json")
            http.httpClient.newCall(Request.Builder().url(url).build()).execute().use {
                check(it.isSuccessful) { "Minecraft version manifest: ${it.code} ${it.message}" }
                return http.json.decodeFromString<Manifest>(it.body!!.string()).versions
            }
        }
}
