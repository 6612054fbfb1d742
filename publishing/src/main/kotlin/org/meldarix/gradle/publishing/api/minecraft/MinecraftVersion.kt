/*
 * Models each entry of the Minecraft version list as a comparable version, indexes it under
 * several name spellings, and parses version range strings. Each version is built while the
 * companion's `all` list is initialised, and its init block registers its lookup keys in the
 * shared `lookupMap`. `get` resolves user strings through that map, and `Range.parse` uses `get`
 * to resolve range bounds. `loadCurseForgeVersions` later adds CurseForge names to the same map
 * and fills the CurseForge fields on each version, but only on its first call.
 */
package org.meldarix.gradle.publishing.api.minecraft

import io.github.z4kn4fein.semver.nextMinor
import io.github.z4kn4fein.semver.nextPatch
import io.github.z4kn4fein.semver.toVersion
import me.modmuss50.mpp.MinecraftApi
import me.modmuss50.mpp.platforms.curseforge.CurseforgeApi
import me.modmuss50.mpp.platforms.curseforge.CurseforgeVersions
import me.modmuss50.mpp.platforms.modrinth.ModrinthOptions
import okhttp3.internal.toImmutableList
import org.meldarix.gradle.util.indexOfAfter
import org.meldarix.gradle.util.indexOfBefore

/**
 * Ordering comes from `index`, the position in the fetched version list, so a lower index compares
 * as a greater version.
 */
class MinecraftVersion private constructor(
    val index: Int,
    mppModel: MinecraftApi.Version
) : Comparable<MinecraftVersion> {
    /**
     * The API's type string is uppercased to match an enum constant, for example "old_beta" to
     * OLD_BETA; `valueOf` throws IllegalArgumentException for any other value.
     */
    val type: Type = Type.valueOf(mppModel.type.uppercase())

    val mojangName = mppModel.id

    // strips the leading "1." while keeping an "a"/"b" prefix
    val conciseName = mojangName.replace(Regex("^([ab]?)1\\."), "$1")

    val modrinthName = ModrinthOptions.WALL_OF_SHAME.getOrDefault(mojangName, mojangName)

    /**
     * This and the ID stay null until `loadCurseForgeVersions` finds a CurseForge name for this
     * version.
     */
    var curseForgeVersionName: String? = null
        private set

    var curseForgeVersionID: Int? = null
        private set

    /**
     * The capacity matches the number of keys added: nine for releases and three otherwise. For
     * "1.20.1" the extra keys are "mc1.20.1", "mc20.1", "r1.20.1" and so on. The keys may repeat
     * when the Modrinth name equals the Mojang name.
     */
    val lookupKeys = ArrayList<String>(if (type == Type.RELEASE) 9 else 3).let { keys ->
        keys.add(mojangName)
        keys.add(conciseName)
        keys.add(modrinthName)
        if (type == Type.RELEASE) {
            keys.add("mc$mojangName")
            keys.add("mc$conciseName")
            keys.add("mc$modrinthName")
            keys.add("r$mojangName")
            keys.add("r$conciseName")
            keys.add("r$modrinthName")
        }
        keys.toList()
    }

    init {
        // This runs during construction inside the `all` initialiser, so `lookupMap` must be
        // declared before `all` in the companion. When two versions share a key, the one built
        // later replaces the earlier one in the map.
        addLookupKeys(lookupKeys, this)
    }

    enum class Type {
        RELEASE,
        SNAPSHOT,
        OLD_BETA,
        OLD_ALPHA
    }

    /**
     * Compares version with the other. Versions with a lower index compare as greater.
     */
    override fun compareTo(other: MinecraftVersion): Int =
        other.index.compareTo(index)

    override fun toString(): String =
        mojangName

    companion object {
        private val lookupMap = HashMap<String, MinecraftVersion>()

        /**
         * Each version's index is its position in the API's list.
         */
        val all: List<MinecraftVersion> =
            MinecraftApi().versions.mapIndexed { index, version -> MinecraftVersion(index, version) }.toImmutableList()

        /**
         * Retrieves a Minecraft version by one of its lookup keys.
         * Falls back to the last version in [all] having a lookup key that starts with the given string.
         */
        operator fun get(string: String): MinecraftVersion? =
            lookupMap[string] ?: all.lastOrNull { version -> version.lookupKeys.any { it.startsWith(string) } }

        /**
         * `put` overwrites, so the last version registered for a key is the one that wins.
         */
        private fun addLookupKey(key: String, version: MinecraftVersion) {
            lookupMap[key] = version
        }

        private fun addLookupKeys(keys: Iterable<String>, version: MinecraftVersion) {
            keys.forEach { addLookupKey(it, version) }
        }

        private var curseForgeVersionsLoaded = false

        /**
         * A new CurseforgeVersions helper is returned on every call, but the version mappings are
         * only filled on the first call. The method collects the names of CurseForge game versions
         * whose type slug starts with "minecraft". For each version it then tries candidate names
         * in order, and the first one CurseForge knows is stored as the version's name and ID and
         * added as a lookup key.
         */
        internal fun loadCurseForgeVersions(versionTypes: List<CurseforgeApi.GameVersionType>, versions: List<CurseforgeApi.GameVersion>): CurseforgeVersions {
            val cfVersionUtil = CurseforgeVersions(versionTypes, versions)
            if (curseForgeVersionsLoaded) return cfVersionUtil
            val mcVersionTypes = versionTypes.filter { it.slug.startsWith("minecraft") }.map { it.id }.toHashSet()
            val cfMinecraftVersions = versions.filter { mcVersionTypes.contains(it.gameVersionTypeID) }.map { it.name }.toHashSet()
            all.forEach { version ->
                val names = when(version.type) {
                    // If we have a release version, that's an actual release
                    Type.RELEASE -> listOf(version.mojangName)
                    // Try to find surrounding release
                    Type.SNAPSHOT -> {
                        // A snapshot is mapped to the release found by `indexOfBefore` as
                        // "<release>-Snapshot". Several snapshots can share that key, and the one
                        // iterated last keeps it in `lookupMap`.
                        val newerRelease = all.indexOfBefore(version.index) { it.type == Type.RELEASE }?.let { all[it] }
                        if (newerRelease == null) {
                            // Without a newer release, the older one is parsed non-strictly so
                            // two-part names such as "1.21" read as 1.21.0. This yields
                            // "1.21.1-Snapshot" and "1.22.0-Snapshot" as candidates. The `!!`
                            // throws when no release is found either.
                            val olderRelease = all.indexOfAfter(version.index) { it.type == Type.RELEASE }?.let { all[it] }!!.mojangName.toVersion(false)
                            listOf(olderRelease.nextPatch(), olderRelease.nextMinor()).map { "$it-Snapshot" }
                        } else {
                            listOf("${newerRelease.mojangName}-Snapshot")
                        }
                    }
                    // TODO: Should we really check, that suffix exists? Are duplicates allowed for suffixes?
                    Type.OLD_BETA -> listOf("Beta " + version.mojangName.removePrefix("b"))
                    // For example, "a1.2.6" becomes "Alpha 1.2.6".
                    Type.OLD_ALPHA -> listOf("Alpha " + version.mojangName.removePrefix("a"))
                }
                for (name in names) {
                    if (cfMinecraftVersions.contains(name)) {
                        lookupMap[name] = version
                        version.curseForgeVersionName = name
                        version.curseForgeVersionID = cfVersionUtil.getMinecraftVersion(name)
                        // Skips the remaining candidates and continues with the next version.
                        return@forEach
                    }
                }
            }
            // The flag is set only after the loop, so an exception part way through leaves it
            // false.
            curseForgeVersionsLoaded = true
            return cfVersionUtil
        }
    }

    sealed interface Range {
        fun contains(version: MinecraftVersion): Boolean
        fun getContainedVersions(): List<MinecraftVersion>

        companion object {
            // A string without a comma is a single exact version. Otherwise, "[1.20,1.20.4],1.19"
            // splits into "[1.20,1.20.4]" and "1.19". This gives a MultiRange of a SingleRange and
            // a PseudoRange, while "[1.20,)" alone becomes one SingleRange.
            fun parse(string: String): Range {
                if (!string.contains(','))
                    return PseudoRange(string)

                // A comma is dropped between ranges, when the buffer is empty, and ends a plain
                // version. Commas inside brackets are kept, and each range ends at ')' or ']'.
                var buf = ""
                val ranges = ArrayList<String>()
                for (c in string) {
                    if (c == ',' && buf.isNotEmpty() && buf[0] !in charArrayOf('[', '(')) {
                        ranges.add(buf)
                        buf = ""
                    } else if (c != ',' || buf.isNotEmpty()) {
                        buf += c
                        if (c in charArrayOf(')', ']')) {
                            ranges.add(buf)
                            buf = ""
                        }
                    }
                }
                // A range left open at the end is a syntax error; a plain version is the last entry.
                if (buf.isNotEmpty() && buf[0] in charArrayOf('[', '('))
                    error("Syntax error in `$string`")
                if (buf.isNotEmpty())
                    ranges.add(buf)

                if (ranges.size == 1) {
                    return SingleRange(ranges[0])
                } else {
                    return MultiRange(ranges.map { if (it.startsWith('[') || it.startsWith('(')) SingleRange(it) else PseudoRange(it) })
                }
            }
        }
    }

    private class PseudoRange(string: String): Range {
        /**
         * The lookup uses `get`, so an unmatched string can still resolve through the prefix
         * fallback; it throws only when nothing matches.
         */
        val version = MinecraftVersion[string] ?: error("Version $string not found")

        override fun contains(version: MinecraftVersion): Boolean =
            version == this.version

        override fun getContainedVersions(): List<MinecraftVersion> =
            listOf(version)

        override fun toString(): String = version.toString()
    }

    private class SingleRange(string: String): Range {
        val leftInclusive: Boolean = string.startsWith("[")
        val rightInclusive: Boolean = string.endsWith("]")
        val left: MinecraftVersion?

        val right: MinecraftVersion?

        init {
            // The string needs an opening bracket, optional bounds made of word characters and
            // dots, exactly one comma, and a closing bracket. An empty side means that side is
            // unbounded.
            if (!string.matches(Regex("^[\\[(][\\w.]*,[\\w.]*[])]$"))) error("Syntax error in `$string`")

            left = string.substring(1, string.indexOf(',')).let { if (it.isNotBlank()) MinecraftVersion[it] ?: error("Version $it not found") else null }

            right = string.substring(string.indexOf(',') + 1, string.length - 1).let { if (it.isNotBlank()) MinecraftVersion[it] ?: error("Version $it not found") else null }

            // The lower bound must not compare greater, meaning `left.index` must not be smaller
            // than `right.index`.
            if (left != null  && right != null && left > right) {
                error("Syntax error in `$string`: $left > $right")
            }
        }

        override fun contains(version: MinecraftVersion): Boolean {
            if (left != null) {
                if (leftInclusive) {
                    if (version < left) return false
                } else {
                    if (version <= left) return false
                }
            }

            if (right != null) {
                if (rightInclusive) {
                    if (version > right) return false
                } else {
                    if (version >= right) return false
                }
            }

            return true
        }

        /**
         * Greater versions have lower indices, so the upper bound sets the start and the lower
         * bound sets the end. With left index 10 inclusive and right index 4 exclusive, the result
         * is subList(5, 11), covering indices 5 to 10.
         */
        override fun getContainedVersions(): List<MinecraftVersion> {
            val from = if (right != null) {
                if (rightInclusive) {
                    right.index
                } else {
                    right.index + 1
                }
            } else {
                0
            }
            val to = if (left != null) {
                if (leftInclusive) {
                    left.index + 1
                } else {
                    left.index
                }
            } else {
                all.size
            }
            return all.subList(from, to)
        }

        override fun toString(): String =
            (if (leftInclusive) "[" else "(") + left + "," + right + (if (rightInclusive) "]" else ")")
    }

    private class MultiRange(val ranges: List<Range>): Range {
        override fun contains(version: MinecraftVersion): Boolean =
            ranges.any { it.contains(version) }

        /**
         * `distinct` drops versions shared by overlapping ranges, keeping the first occurrence in
         * range order.
         */
        override fun getContainedVersions(): List<MinecraftVersion> =
            ranges.flatMap { it.getContainedVersions() }.distinct()
    }
}
