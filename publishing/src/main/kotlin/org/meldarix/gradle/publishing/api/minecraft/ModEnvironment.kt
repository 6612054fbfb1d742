package org.meldarix.gradle.publishing.api.minecraft

/**
 * The sides a mod runs on, under CurseForge's names.
 */
enum class ModEnvironment(internal val curseForgeNames: List<String>) {
    CLIENT(listOf("Client")),
    SERVER(listOf("Server")),
    BOTH(listOf("Client", "Server")),
}
