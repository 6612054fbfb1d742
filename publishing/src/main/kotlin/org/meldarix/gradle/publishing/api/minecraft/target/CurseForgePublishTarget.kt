/*
 * Publishes artifacts through CurseForge's upload API. It first fetches the game version types and
 * versions so that names can be resolved to numeric version IDs. Then, for each artifact, it
 * uploads the first file with game versions and project relations, and each further file as a
 * child of it. The channel's release type selects alpha, beta or release, and every request
 * carries the access token header. Each artifact yields one Publication linking to its main file.
 */
package org.meldarix.gradle.publishing.api.minecraft.target

import java.io.File
import javax.inject.Inject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import me.modmuss50.mpp.HttpUtils
import me.modmuss50.mpp.PlatformDependency
import me.modmuss50.mpp.ReleaseType
import me.modmuss50.mpp.platforms.curseforge.CurseforgeApi
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.meldarix.gradle.publishing.api.ModRepository
import org.meldarix.gradle.publishing.api.PublishChannel
import org.meldarix.gradle.publishing.api.artifact.Artifact
import org.meldarix.gradle.publishing.api.minecraft.MinecraftVersion
import org.meldarix.gradle.publishing.api.target.PublishTarget
import org.meldarix.gradle.util.contentType

/**
 * Uploads each artifact as one CurseForge file: its first file, with the others as that file's additional files.
 */
abstract class CurseForgePublishTarget @Inject constructor(
    name: String,
    project: Project,
) : PublishTarget(name, project) {

    init {
        // Set only as a convention, so a build can override it; a trailing slash is removed before
        // use.
        apiEndpoint.convention("https://minecraft.curseforge.com")
    }

    @get:Input
    abstract val accessToken: Property<String>

    @get:Input
    abstract val projectId: Property<String>

    @get:Optional
    @get:Input
    abstract val apiEndpoint: Property<String>

    override fun publish(
        channel: PublishChannel,
        displayVersion: String?,
        version: String,
        changelog: String,
        artifacts: List<Artifact>,
        publications: List<Artifact.Publication>,
    ): List<Artifact.Publication> {
        val http = HttpUtils()
        // Dropping a trailing slash keeps the joined paths from doubling the separator.
        val endpoint = apiEndpoint.get().removeSuffix("/")
        // Both lists are fetched once per publish call, before any artifact is processed.
        val versions = MinecraftVersion.loadCurseForgeVersions(
            http.json.decodeFromString<List<CurseforgeApi.GameVersionType>>(http.send(request("$endpoint/api/game/version-types").build())),
            http.json.decodeFromString<List<CurseforgeApi.GameVersion>>(http.send(request("$endpoint/api/game/versions").build())),
        )
        val releaseType = when (channel.releaseType) {
            ReleaseType.ALPHA -> "alpha"
            ReleaseType.BETA -> "beta"
            ReleaseType.STABLE -> "release"
        }

        return artifacts.map { artifact ->
            val gameVersions = artifact.minecraftVersions().map { it.curseForgeVersionID ?: error("CurseForge has no Minecraft $it") } +
                artifact.modLoaders.get().map { versions.getModLoaderVersion(it.curseForgeName) } +
                artifact.javaVersions.get().map { versions.getJavaVersion("Java ${it.majorVersion}") } +
                artifact.environment.orNull?.curseForgeNames.orEmpty().map { versions.getEnvironmentVersion(it) }
            // These fields are shared by the main file and its additional files and are copied
            // into each metadata object.
            val common = buildJsonObject {
                put("changelog", changelog)
                put("changelogType", "markdown")
                // When displayVersion is set, it is used instead of version for the shown name.
                put("displayName", artifact.version(displayVersion ?: version))
                put("releaseType", releaseType)
            }
            // files.first() throws NoSuchElementException when an artifact has no files.
            val files = artifact.files.files.toList()
            val fileID = upload(http, endpoint, files.first(), buildJsonObject {
                common.forEach { (key, value) -> put(key, value) }
                putJsonArray("gameVersions") { gameVersions.forEach { add(it) } }
                putJsonObject("relations") {
                    putJsonArray("projects") {
                        // Each relation is converted for CURSEFORGE, and its type is mapped to
                        // CurseForge's relation names.
                        artifact.relations.get().map { it.forModRepository(ModRepository.CURSEFORGE) }.forEach {
                            addJsonObject {
                                put("slug", it.id)
                                put("type", when (it.type.mppDependencyType) {
                                    PlatformDependency.DependencyType.EMBEDDED -> "embeddedLibrary"
                                    PlatformDependency.DependencyType.REQUIRED -> "requiredDependency"
                                    PlatformDependency.DependencyType.OPTIONAL -> "optionalDependency"
                                    PlatformDependency.DependencyType.INCOMPATIBLE -> "incompatible"
                                })
                            }
                        }
                    }
                }
            })
            // Additional files carry no game versions or relations, only the shared fields and a
            // parentFileID pointing at the main upload.
            files.drop(1).forEach { file ->
                upload(http, endpoint, file, buildJsonObject {
                    common.forEach { (key, value) -> put(key, value) }
                    put("parentFileID", fileID)
                })
            }
            // The link uses the main file's id; ids of the additional files are not returned.
            Artifact.Publication(name, "https://www.curseforge.com/projects/${projectId.get()}/files/$fileID")
        }
    }

    /**
     * Every request, both GET and upload, sends the token in X-Api-Token.
     */
    private fun request(url: String) = Request.Builder().url(url).header("X-Api-Token", accessToken.get())

    // Returns the new file's id
    private fun upload(http: HttpUtils, endpoint: String, file: File, metadata: JsonObject): Int {
        // The multipart form holds the metadata JSON as text, then the file with a media type
        // probed from its path, or ASCII text when probing yields nothing.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("metadata", metadata.toString())
            .addFormDataPart("file", file.name, file.asRequestBody(file.contentType.toMediaTypeOrNull()))
            .build()
        val response = http.send(request("$endpoint/api/projects/${projectId.get()}/upload-file").post(body).build())
        // The response must be a JSON object with an integer id, or getValue or int throws.
        return http.json.parseToJsonElement(response).jsonObject.getValue("id").jsonPrimitive.int
    }
}
