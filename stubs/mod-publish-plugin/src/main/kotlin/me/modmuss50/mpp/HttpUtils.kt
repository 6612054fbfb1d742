// Stand-in for the mod-publish-plugin library, which Maven Central does not serve (see the README).

package me.modmuss50.mpp

import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class HttpUtils {
    val json = Json { ignoreUnknownKeys = true }
    val httpClient = OkHttpClient()
}
