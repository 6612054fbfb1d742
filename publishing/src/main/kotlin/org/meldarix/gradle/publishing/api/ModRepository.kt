/*
 * Lists the mod repositories that a Relation can override its ID for.
 */
package org.meldarix.gradle.publishing.api

enum class ModRepository {
	CURSEFORGE,
	MODRINTH,
}
