package org.meldarix.gradle.publishing.api.minecraft

/**
 * A mod loader, under the names that CurseForge and Modrinth give it.
 */
enum class ModLoader(internal val curseForgeName: String, internal val modrinthName: String) {
    FABRIC("Fabric", "fabric"),
    FORGE("Forge", "forge"),
    NEOFORGE("NeoForge", "neoforge"),
    QUILT("Quilt", "quilt"),
}
