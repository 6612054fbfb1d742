// Stand-in for the mod-publish-plugin library, which Maven Central does not serve (see the README).

package me.modmuss50.mpp.platforms.curseforge

/**
 * Looks up CurseForge's game version ids by name, within the version types of one kind.
 */
class CurseforgeVersions(
    private val versionTypes: List<CurseforgeApi.GameVersionType>,
    private val versions: List<CurseforgeApi.GameVersion>,
) {
    fun getMinecraftVersion(name: String) = find(name) { it.startsWith("minecraft") }

    fun getModLoaderVersion(name: String) = find(name) { it == "modloader" }

    fun getJavaVersion(name: String) = find(name) { it == "java" }

    fun getEnvironmentVersion(name: String) = find(name) { it == "environment" }

    private fun find(name: String, typeSlug: (String) -> Boolean): Int {
        val types = versionTypes.filter { typeSlug(it.slug) }.map { it.id }.toSet()
        return versions.firstOrNull { it.gameVersionTypeID in types && it.name == name }?.id
            ?: error("CurseForge has no version named $name")
    }
}
