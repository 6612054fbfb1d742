/*
 * Tests how MinecraftVersion looks up versions by name and alias, how Range parsing turns range
 * strings into the versions they contain, how versions are named for CurseForge once its lists are
 * loaded, and which errors parse reports. Every version comes from the manifest that the StandIn
 * server serves, so the expected lists hold only the versions it knows.
 */
package org.meldarix.gradle.publishing

import me.modmuss50.mpp.HttpUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.meldarix.gradle.publishing.api.minecraft.MinecraftVersion

class MinecraftVersionTest {
    /**
     * Touching StandIn runs its initializer, which starts the server and points the manifest
     * property at it before MinecraftVersion is first used.
     */
    init {
        StandIn
    }

    /**
     * Returns the mojangName of each contained version in the order getContainedVersions yields
     * them, so the assertions also check that order.
     */
    private fun contained(range: String) = MinecraftVersion.Range.parse(range).getContainedVersions().map { it.mojangName }

    @Test
    fun `versions are found by their names`() {
        val version = MinecraftVersion["1.20.4"]!!
        assertEquals(MinecraftVersion.Type.RELEASE, version.type)
        // Each alias must give the very same instance: the name without "1.", or with an "mc" or
        // "r" prefix.
        listOf("20.4", "mc1.20.4", "mc20.4", "r1.20.4", "r20.4").forEach { assertSame(version, MinecraftVersion[it], it) }
        // No key is "1.19": the oldest version with a key that starts so
        assertEquals("1.19.4", MinecraftVersion["1.19"]!!.mojangName)
        // A pre-release is also found by its long display name, and modrinthName gives its short
        // form.
        assertEquals("1.14.2-pre4", MinecraftVersion["1.14.2 Pre-Release 4"]!!.modrinthName)
        assertEquals("b1.7.3", MinecraftVersion["b7.3"]!!.mojangName)
        // A prefix on a snapshot name matches nothing, so lookup returns null.
        assertEquals(null, MinecraftVersion["mc23w46a"])
    }

    @Test
    fun `ranges hold the versions between their bounds`() {
        assertEquals(listOf("1.20.1"), contained("1.20.1"))
        // Versions come newest first, and each snapshot sits between the releases around it:
        // 23w46a falls after 1.20.3 and before 1.20.2.
        assertEquals(listOf("1.20.4", "1.20.3", "23w46a", "1.20.2", "1.20.1", "1.20"), contained("[1.20,1.20.4]"))
        // Parentheses exclude the bounds, so 1.20 and 1.20.4 drop out.
        assertEquals(listOf("1.20.3", "23w46a", "1.20.2", "1.20.1"), contained("(1.20,1.20.4)"))
        // An empty upper bound is open, so the newest served version, 24w03a, is included.
        assertEquals(listOf("24w03a", "1.20.4", "1.20.3", "23w46a", "1.20.2", "1.20.1", "1.20"), contained("(1.19.4,]"))
        // An empty lower bound reaches back to the oldest served version, a1.2.6.
        assertEquals(listOf("1.19.4", "1.14.4", "1.14.2 Pre-Release 4", "b1.7.3", "a1.2.6"), contained("[,1.19.4]"))
        // Intervals joined by commas are listed in the order they are written, each newest first,
        // and are not merged into one sorted list.
        assertEquals(listOf("1.20.2", "1.20.1", "1.20", "1.20.4"), contained("[1.20,1.20.2],[1.20.4,1.20.4]"))
        assertEquals(listOf("1.20.1", "1.20.4"), contained("1.20.1,1.20.4"))
        // Bare versions and intervals can be mixed, and each part keeps its place in the written
        // order.
        assertEquals(listOf("1.20.4", "1.20.1", "1.20", "24w03a"), contained("1.20.4,[1.20,1.20.1],24w03a"))

        val range = MinecraftVersion.Range.parse("[1.20,1.20.2),[1.20.4,]")
        assertTrue(range.contains(MinecraftVersion["1.20"]!!))
        // The closing parenthesis excludes 1.20.2, even though the first interval starts at 1.20.
        assertFalse(range.contains(MinecraftVersion["1.20.2"]!!))
        // 24w03a is newer than 1.20.4, so the open-ended second interval holds it.
        assertTrue(range.contains(MinecraftVersion["24w03a"]!!))
        assertFalse(range.contains(MinecraftVersion["1.19.4"]!!))
    }

    @Test
    fun `curseforge names a snapshot after the release that follows it, and old versions by their age`() {
        val json = HttpUtils().json
        MinecraftVersion.loadCurseForgeVersions(json.decodeFromString(StandIn.get("/api/game/version-types")), json.decodeFromString(StandIn.get("/api/game/versions")))

        // 23w46a comes before 1.20.3, so CurseForge names it after that release.
        assertEquals("1.20.3-Snapshot", MinecraftVersion["23w46a"]!!.curseForgeVersionName)
        // No release follows it yet: the next patch
        assertEquals("1.20.5-Snapshot", MinecraftVersion["24w03a"]!!.curseForgeVersionName)
        assertEquals("Beta 1.7.3", MinecraftVersion["b1.7.3"]!!.curseForgeVersionName)
        assertEquals("Alpha 1.2.6", MinecraftVersion["a1.2.6"]!!.curseForgeVersionName)
        // After loading, a CurseForge name also works as a lookup key.
        assertSame(MinecraftVersion["b1.7.3"], MinecraftVersion["Beta 1.7.3"])
    }

    @Test
    fun `a syntax error or an unknown version fails with its message`() {
        assertEquals("Syntax error in `[1.20,1.20.4`", assertThrows<IllegalStateException> { MinecraftVersion.Range.parse("[1.20,1.20.4") }.message)
        // Bounds in the wrong order fail, and the message names both bounds.
        assertEquals("Syntax error in `[1.20.4,1.20]`: 1.20.4 > 1.20", assertThrows<IllegalStateException> { MinecraftVersion.Range.parse("[1.20.4,1.20]") }.message)
        // An interval with three versions is a syntax error.
        assertEquals("Syntax error in `[1.20,1.20.4,1.21]`", assertThrows<IllegalStateException> { MinecraftVersion.Range.parse("[1.20,1.20.4,1.21]") }.message)
        assertEquals("Version 9.9 not found", assertThrows<IllegalStateException> { MinecraftVersion.Range.parse("[9.9,]") }.message)
        // An unknown version fails the same way whether it is a bound or a bare version.
        assertEquals("Version 9.9 not found", assertThrows<IllegalStateException> { MinecraftVersion.Range.parse("9.9") }.message)
    }
}
