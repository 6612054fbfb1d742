package org.meldarix.gradle.publishing

import java.io.File
import java.util.SortedMap
import kotlin.io.path.createTempDirectory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import standin.StandInServer

/**
 * One stand-in server for the tests' JVM; Minecraft versions are read from it.
 */
object StandIn {
    val folder: File = createTempDirectory("stand-in").toFile()
    private val server = StandInServer(0, folder).start()
    val address = server.address

    init {
        // Set in the initializer, so the property is in place as soon as StandIn is first touched.
        System.setProperty("mpp.minecraftVersionManifest", "$address/mc/game/version_manifest_v2.json")
    }

    fun get(path: String): String =
        java.net.URI(address + path).toURL().openConnection().apply { setRequestProperty("X-Api-Token", "t") }.getInputStream().readBytes().decodeToString()

    // The JSON records the stand-in keeps under dir, by their ids
    fun records(dir: String, kind: String): SortedMap<Int, JsonObject> =
        File(folder, dir).listFiles { f -> f.name.startsWith("$kind-") && f.name.endsWith(".json") }.orEmpty()
            .associate { it.name.removePrefix("$kind-").removeSuffix(".json").toInt() to Json.parseToJsonElement(it.readText()).jsonObject }
            .toSortedMap()

    /**
     * Lists the names of the files stored in the record's kind-id folder, sorted; a missing folder
     * gives an empty list.
     */
    fun files(dir: String, kind: String, record: Int): List<String> =
        File(folder, "$dir/$kind-$record").list().orEmpty().sorted()
}
