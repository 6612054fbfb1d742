/*
 * Models a dependency on another mod with optional per-repository IDs, and maps each relation type
 * to the publishing library's dependency type.
 */
package org.meldarix.gradle.publishing.api.artifact

import me.modmuss50.mpp.PlatformDependency
import org.meldarix.gradle.publishing.api.ModRepository

data class Relation(val id: String, val type: Relation.Type, val modRepoOverrides: Map<ModRepository, String> = emptyMap()) {
	/**
	 * Looks up the repository's override and falls back to id. For example, id "foo" with MODRINTH
	 * mapped to "foo-mr" gives "foo-mr" for MODRINTH. The copy has no overrides left.
	 */
	fun forModRepository(modRepository: ModRepository): Relation {
		val overriddenId = modRepoOverrides[modRepository] ?: id
		return copy(id = overriddenId, modRepoOverrides = emptyMap())
    }
	
	enum class Type(internal val mppDependencyType: PlatformDependency.DependencyType) {
		INCLUDES(PlatformDependency.DependencyType.EMBEDDED),
		REQUIRES(PlatformDependency.DependencyType.REQUIRED),
		INTEGRATES_WITH(PlatformDependency.DependencyType.OPTIONAL),
		BREAKS(PlatformDependency.DependencyType.INCOMPATIBLE),
    }
}
