/*
 * Describes one publishable artifact as a Gradle Named object that Gradle creates with an injected
 * name. It holds the files, Java versions and relations, plus an optional Minecraft version range,
 * snapshot flag, mod loaders, environment and version metadata. All of these are annotated as task
 * inputs. minecraftVersions turns the range into concrete versions, and version attaches the
 * metadata to a version string.
 */
package org.meldarix.gradle.publishing.api.artifact

import javax.inject.Inject
import org.gradle.api.JavaVersion
import org.gradle.api.Named
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.jetbrains.annotations.ApiStatus
import org.meldarix.gradle.publishing.api.minecraft.ModEnvironment
import org.meldarix.gradle.publishing.api.minecraft.MinecraftVersion
import org.meldarix.gradle.publishing.api.minecraft.ModLoader

@Suppress("LeakingThis")
abstract class Artifact
@Inject
constructor(
	private val name: String
) : Named {
	// The name is also annotated as an input, so renaming the artifact counts as an input change.
	@Input
	@ApiStatus.Internal
	override fun getName(): String = name
	
	data class Publication(val name: String, val url: String)
	
	// Adds the paths to the same files collection and returns that collection; Gradle's from
	// flattens the passed array.
	fun files(vararg paths: Any): ConfigurableFileCollection {
        return files.from(paths)
    }
	
	@get:InputFiles
	abstract val files: ConfigurableFileCollection
	
	@get:Input
	abstract val javaVersions: SetProperty<JavaVersion>
	
	@get:Input
	abstract val relations: ListProperty<Relation>
	
	@get:Input
	@get:Optional
	abstract val metadata: Property<String>
	
	@get:Input
	@get:Optional
    abstract val minecraftVersionRange: Property<String>
    
    // When this is unset, minecraftVersions treats it as false and drops snapshot versions.
    @get:Input
	@get:Optional
    abstract val supportsSnapshots: Property<Boolean>
	
	@get:Input
	@get:Optional
	abstract val modLoaders: SetProperty<ModLoader>
	
	@get:Input
	@get:Optional
    abstract val environment: Property<ModEnvironment>
	
	/**
	 * The versions that minecraftVersionRange holds, snapshots only when supportsSnapshots is true.
	 */
	internal fun minecraftVersions(): List<MinecraftVersion> =
		minecraftVersionRange.orNull?.let { MinecraftVersion.Range.parse(it).getContainedVersions() }.orEmpty()
			.filter { it.type != MinecraftVersion.Type.SNAPSHOT || supportsSnapshots.getOrElse(false) }
	
	// For example, version "1.2.0" with metadata "fabric" gives "1.2.0+fabric"; when metadata is
	// unset, the version is returned unchanged.
	internal fun version(version: String): String = metadata.orNull?.let { "$version+$it" } ?: version
}
