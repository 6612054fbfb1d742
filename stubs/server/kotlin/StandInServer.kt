// Stand-in for the services the publishing plugin calls, which can't be reached here: GitHub, a Discord webhook,
// CurseForge, Modrinth and Mojang's version manifest. It listens on 127.0.0.1 only, keeps what it receives under a
// folder and answers with ids and addresses made from it.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * `<port> <folder>` starts the server.
 */
fun main(args: Array<String>) {
    val server = StandInServer(args[0].toInt(), File(args[1])).start()
    println("Stand-in server at ${server.address}, keeping what it receives in ${File(args[1]).absolutePath}")
}

class StandInServer(port: Int, private val folder: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val ids = AtomicInteger()
    val address get() = "http://127.0.0.1:${server.address.port}"

    private class Part(val name: String, val filename: String?, val data: ByteArray)

    private class Failure(val code: Int, message: String) : Exception(message)

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val (code, answer) = try {
                    200 to route(it, it.requestURI.path.trim('/').split('/'), it.requestBody.readBytes())
                } catch (e: Failure) {
                    // Errors come back as a bare JSON string, whereas GitHub sends an object with
                    // a message field.
                    e.code to JsonPrimitive(e.message)
                }
                val bytes = answer.toString().toByteArray()
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(code, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange, path: List<String>, body: ByteArray): JsonElement {
        val get = ex.requestMethod == "GET"
        return when {
            // The manifest is a fixed file bundled with the server, so it never changes, unlike
            // Mojang's, which grows with each new version.
            get && path == listOf("mc", "game", "version_manifest_v2.json") -> Json.parseToJsonElement(manifest())
            // GitHub
            get && path.size == 3 && path[0] == "repos" -> repository(ex, path[1], path[2])
            !get && path.size == 4 && path[0] == "repos" && path[3] == "releases" -> release(ex, path[1], path[2], body)
            !get && path.size == 7 && path[0] == "upload" && path[6] == "assets" -> asset(ex, path[2], path[3], path[5], body)
            // Discord
            !get && path.size == 4 && path[0] == "api" && path[1] == "webhooks" -> webhook(ex, path[2], body)
            // CurseForge
            get && path == listOf("api", "game", "version-types") -> token(ex, "X-Api-Token").let { curseForgeVersions().first }
            get && path == listOf("api", "game", "versions") -> token(ex, "X-Api-Token").let { curseForgeVersions().second }
            !get && path.size == 4 && path[0] == "api" && path[1] == "projects" && path[3] == "upload-file" -> curseForgeFile(ex, path[2], body)
            // Modrinth
            !get && path == listOf("v2", "version") -> modrinthVersion(ex, body)
            else -> throw Failure(404, "No such address: ${ex.requestMethod} ${ex.requestURI}")
        }
    }

    /**
     * Only checks that the header is present and accepts any value, unlike the real services,
     * which answer 401 to a token they don't recognise.
     */
    private fun token(ex: HttpExchange, header: String) =
        ex.requestHeaders.getFirst(header) ?: throw Failure(401, "$header is missing")

    private fun manifest() = javaClass.getResource("/standin/version_manifest_v2.json")!!.readText()

    // Keeps a record's JSON and its files under the folder, named "<kind>-<id>.json" and "<kind>-<id>/<file>"
    private fun keep(dir: String, kind: String, id: Int, record: JsonElement, files: List<Part> = emptyList()) {
        val base = File(folder, dir).apply { mkdirs() }
        File(base, "$kind-$id.json").writeText(record.toString())
        files.forEach { File(base, "$kind-$id").apply { mkdirs() }.resolve(File(it.filename ?: it.name).name).writeBytes(it.data) }
    }

    private fun repository(ex: HttpExchange, owner: String, repo: String): JsonElement {
        token(ex, "Authorization")
        return buildJsonObject {
            // Every call draws a fresh id, so the same repository gets a different id each time,
            // unlike GitHub, where a repository's id stays fixed.
            put("id", ids.incrementAndGet())
            put("name", repo)
            put("full_name", "$owner/$repo")
            putJsonObject("owner") { put("login", owner) }
            put("url", "$address/repos/$owner/$repo")
            put("html_url", "$address/$owner/$repo")
        }
    }

    private fun release(ex: HttpExchange, owner: String, repo: String, body: ByteArray): JsonElement {
        token(ex, "Authorization")
        val id = ids.incrementAndGet()
        val received = Json.parseToJsonElement(body.decodeToString()).jsonObject
        keep("github/$owner/$repo", "release", id, received)
        return JsonObject(received + buildJsonObject {
            put("id", id)
            put("url", "$address/repos/$owner/$repo/releases/$id")
            put("html_url", "$address/$owner/$repo/releases/tag/${received.getValue("tag_name").jsonPrimitive.content}")
            put("upload_url", "$address/upload/repos/$owner/$repo/releases/$id/assets{?name,label}")
            put("assets", JsonArray(emptyList()))
        })
    }

    private fun asset(ex: HttpExchange, owner: String, repo: String, release: String, body: ByteArray): JsonElement {
        token(ex, "Authorization")
        val name = URLDecoder.decode(ex.requestURI.rawQuery.split('&').first { it.startsWith("name=") }.removePrefix("name="), Charsets.UTF_8)
        val id = ids.incrementAndGet()
        val record = buildJsonObject {
            put("id", id)
            put("name", name)
            put("size", body.size)
            put("content_type", ex.requestHeaders.getFirst("Content-Type"))
            put("url", "$address/repos/$owner/$repo/releases/assets/$id")
            put("browser_download_url", "$address/$owner/$repo/releases/$release/assets/$name")
        }
        keep("github/$owner/$repo", "asset", id, record, listOf(Part(name, name, body)))
        return record
    }

    /**
     * Accepts any webhook id and token without checking them, and always answers 200 with the
     * message, whereas Discord answers 204 with no body unless the request asks it to wait.
     */
    private fun webhook(ex: HttpExchange, webhook: String, body: ByteArray): JsonElement {
        val parts = multipart(ex, body)
        val id = ids.incrementAndGet()
        val payload = Json.parseToJsonElement(parts.first { it.name == "payload_json" }.data.decodeToString()).jsonObject
        keep("discord/$webhook", "message", id, payload, parts.filter { it.name.startsWith("files[") })
        return JsonObject(payload + ("id" to JsonPrimitive(id.toString())))
    }

    // CurseForge's version types and game versions: the manifest's versions under CurseForge's names, and the
    // loaders, Java versions and environments
    private fun curseForgeVersions(): Pair<JsonArray, JsonArray> {
        val versions = Json.parseToJsonElement(manifest()).jsonObject.getValue("versions").jsonArray
            .map { it.jsonObject.getValue("id").jsonPrimitive.content to it.jsonObject.getValue("type").jsonPrimitive.content }
        fun minor(name: String) = "minecraft-" + name.split('.', '-').take(2).joinToString("-")
        val names = LinkedHashMap<String, String>()
        versions.forEachIndexed { i, (id, type) ->
            when (type) {
                "release" -> names[id] = minor(id)
                "snapshot" -> {
                    // Named after the release that followed it; before that release, after the next patch
                    val name = versions.take(i).lastOrNull { it.second == "release" }?.first
                        ?: versions.drop(i).first { it.second == "release" }.first.split('.').let {
                            if (it.size == 2) "${it[0]}.${it[1]}.1" else "${it[0]}.${it[1]}.${it[2].toInt() + 1}"
                        }
                    names["$name-Snapshot"] = minor(name)
                }
                "old_beta" -> names["Beta " + id.removePrefix("b")] = "minecraft-beta"
                "old_alpha" -> names["Alpha " + id.removePrefix("a")] = "minecraft-alpha"
            }
        }
        listOf("Forge", "Fabric", "Quilt", "NeoForge").forEach { names[it] = "modloader" }
        listOf("Java 8", "Java 17", "Java 21").forEach { names[it] = "java" }
        listOf("Client", "Server").forEach { names[it] = "environment" }
        val slugs = names.values.distinct()
        return buildJsonArray {
            slugs.forEachIndexed { i, slug -> add(buildJsonObject { put("id", i + 1); put("name", slug); put("slug", slug) }) }
        } to buildJsonArray {
            names.entries.forEachIndexed { i, (name, slug) ->
                add(buildJsonObject { put("id", 1000 + i); put("gameVersionTypeID", slugs.indexOf(slug) + 1); put("name", name) })
            }
        }
    }

    private fun curseForgeFile(ex: HttpExchange, project: String, body: ByteArray): JsonElement {
        token(ex, "X-Api-Token")
        val parts = multipart(ex, body)
        val id = ids.incrementAndGet()
        keep("curseforge/$project", "file", id, Json.parseToJsonElement(parts.first { it.name == "metadata" }.data.decodeToString()), parts.filter { it.name == "file" })
        return buildJsonObject { put("id", id) }
    }

    private fun modrinthVersion(ex: HttpExchange, body: ByteArray): JsonElement {
        token(ex, "Authorization")
        val parts = multipart(ex, body)
        val id = ids.incrementAndGet().toString()
        val data = Json.parseToJsonElement(parts.first { it.name == "data" }.data.decodeToString()).jsonObject
        val files = parts.filter { it.name != "data" }
        keep("modrinth/${data.getValue("project_id").jsonPrimitive.content}", "version", id.toInt(), data, files)
        return JsonObject(data + buildJsonObject {
            put("id", id)
            // Each file is listed with only its filename and size, whereas Modrinth also gives its
            // url, hashes and whether it is the primary file.
            put("files", buildJsonArray { files.forEach { add(buildJsonObject { put("filename", it.filename); put("size", it.data.size) }) } })
        })
    }

    private fun multipart(ex: HttpExchange, body: ByteArray): List<Part> {
        val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val parts = ArrayList<Part>()
        var at = body.find(boundary, 0)
        while (at >= 0 && !body.startsWith("--", at + boundary.length)) {
            val next = body.find(boundary, at + boundary.length)
            val headersEnd = body.find("\r\n\r\n", at)
            val disposition = body.copyOfRange(at, headersEnd).decodeToString().lines().first { it.startsWith("Content-Disposition", true) }
            val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)!!.groupValues[1]
            val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            // The part's data ends with the CRLF before the next boundary
            parts += Part(name, filename, body.copyOfRange(headersEnd + 4, next - 2))
            at = next
        }
        return parts
    }

    private fun ByteArray.startsWith(text: String, at: Int) = text.toByteArray().withIndex().all { (i, b) -> at + i < size && this[at + i] == b }

    private fun ByteArray.find(text: String, from: Int) = (from..size - text.length).firstOrNull { startsWith(text, it) } ?: -1
}
