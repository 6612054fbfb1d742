/*
 * Publishes artifacts to Modrinth, creating one version per artifact with a single multipart POST
 * to /v2/version. The JSON data part names the file parts file0, file1, ... in order, marks file0
 * as primary, and lists game versions, loaders and dependencies converted for Modrinth. The id in
 * each response becomes a Publication linking to that version's page.
 */
package org.meldarix.gradle.publishing.api.minecraft.target

import javax.inject.Inject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import me.modmuss50.mpp.HttpUtils
import me.modmuss50.mpp.PlatformDependency
import me.modmuss50.mpp.ReleaseType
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
import org.meldarix.gradle.publishing.api.target.PublishTarget
import org.meldarix.gradle.util.contentType

/**
 * Creates one Modrinth version for each artifact, with all its files; the first is the primary file.
 */
abstract class ModrinthPublishTarget @Inject constructor(
    name: String,
    project: Project,
) : PublishTarget(name, project) {

    init {
        apiEndpoint.convention("https://api.modrinth.com")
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
        // The trailing slash is removed so that joining the path gives a single separator.
        val endpoint = apiEndpoint.get().removeSuffix("/")

        return artifacts.map { artifact ->
            val files = artifact.files.files.toList()
            val data = buildJsonObject {
                put("project_id", projectId.get())
                // The display name prefers displayVersion, while version_number always uses the
                // plain version; both pass through artifact.version.
                put("name", artifact.version(displayVersion ?: version))
                put("version_number", artifact.version(version))
                put("changelog", changelog)
                // Mapped from the channel's release type: ALPHA gives alpha, BETA gives beta,
                // STABLE gives release.
                put("version_type", when (channel.releaseType) {
                    ReleaseType.ALPHA -> "alpha"
                    ReleaseType.BETA -> "beta"
                    ReleaseType.STABLE -> "release"
                })
                // Every version is created unfeatured.
                put("featured", false)
                putJsonArray("game_versions") { artifact.minecraftVersions().forEach { add(it.modrinthName) } }
                putJsonArray("loaders") { artifact.modLoaders.get().forEach { add(it.modrinthName) } }
                putJsonArray("dependencies") {
                    // Dependencies are converted for MODRINTH, and their type names differ from
                    // CurseForge's, e.g. embedded rather than embeddedLibrary.
                    artifact.relations.get().map { it.forModRepository(ModRepository.MODRINTH) }.forEach {
                        addJsonObject {
                            put("project_id", it.id)
                            put("dependency_type", when (it.type.mppDependencyType) {
                                PlatformDependency.DependencyType.EMBEDDED -> "embedded"
                                PlatformDependency.DependencyType.REQUIRED -> "required"
                                PlatformDependency.DependencyType.OPTIONAL -> "optional"
                                PlatformDependency.DependencyType.INCOMPATIBLE -> "incompatible"
                            })
                        }
                    }
                }
                // For three files this gives file0, file1 and file2, matching the part names added
                // to the body below.
                putJsonArray("file_parts") { files.indices.forEach { add("file$it") } }
                // Index 0 is the first of artifact.files, so that file becomes primary.
                put("primary_file", "file0")
            }
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("data", data.toString())
                .let {
                    // foldIndexed threads one builder through and adds a part for each file, using
                    // the same index-based name as in file_parts.
                    files.foldIndexed(it) { i, acc, file ->
                        acc.addFormDataPart("file$i", file.name, file.asRequestBody(file.contentType.toMediaTypeOrNull()))
                    }
                }
                .build()
            // The token is sent as the whole Authorization header value.
            val request = Request.Builder().url("$endpoint/v2/version").header("Authorization", accessToken.get()).post(body).build()
            // The version id is read as string content, not as a number.
            val id = http.json.parseToJsonElement(http.send(request)).jsonObject.getValue("id").jsonPrimitive.content
            Artifact.Publication(name, "https://modrinth.com/project/${projectId.get()}/version/$id")
        }
    }
}
