package org.meldarix.gradle.publishing

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.transport.URIish
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.meldarix.gradle.publishing.task.PublishTask
import org.meldarix.gradle.runner.project
import org.meldarix.gradle.runner.runTasks

class PublishingTest {
    /**
     * JUnit makes a fresh empty folder for each test; dir holds the working tree and the build
     * script.
     */
    @TempDir
    lateinit var dir: File

    /**
     * A second temporary folder that holds the bare repository used as origin.
     */
    @TempDir
    lateinit var remote: File

    private val address = StandIn.address

    private lateinit var git: Git

    // A repository tagged release/1.0.0 with a commit after it, a bare remote as origin, and files to publish
    @BeforeEach
    fun repository() {
        // A bare repository has no working tree, so pushing tags to it needs no checkout there.
        Git.init().setDirectory(remote).setBare(true).call()
        git = Git.init().setDirectory(dir).call()
        // A file URL lets origin point at the local folder.
        git.remoteAdd().setName("origin").setUri(URIish(remote.toURI().toURL())).call()
        commit("First")
        // The tag goes on before the second commit, so HEAD is one commit past release/1.0.0. The
        // versioning tests build their 1.0.1 versions and compare links from this tag.
        git.tag().setName("release/1.0.0").call()
        commit("Add things")
        File(dir, "libs").mkdirs()
        File(dir, "other").mkdirs()
        File(dir, "libs/mod.jar").writeText("mod")
        File(dir, "libs/mod-sources.jar").writeText("sources")
        // other/mod.jar has the same file name as libs/mod.jar; the validation test uses this to
        // set off GitHub's duplicate-name check.
        File(dir, "other/mod.jar").writeText("other")
    }

    /**
     * The fixed author name is what the Discord commit lines show as "(Dev)".
     */
    private fun commit(message: String) = git.commit().setMessage(message).setAuthor("Dev", "dev@example.org").call()

    private fun publish(script: String): Project {
        File(dir, "build.gradle").writeText("""
            import org.meldarix.gradle.publishing.api.ModRepository
            import org.meldarix.gradle.publishing.api.PublishChannel
            import org.meldarix.gradle.publishing.api.artifact.Relation
            import org.meldarix.gradle.publishing.api.minecraft.ModEnvironment
            import org.meldarix.gradle.publishing.api.minecraft.ModLoader
            apply plugin: 'taugradle.versioning'
            apply plugin: 'taugradle.publishing'
        """.trimIndent() + "\n" + script)
        // Exceptions from the task reach the caller, which lets assertThrows catch validation
        // failures.
        return project(dir).also { runTasks(it, listOf("taugradle_publish")) }
    }

    /**
     * Messages are stored under the webhook's path segment after webhooks: a webhook URL ending
     * /api/webhooks/order/x is stored under discord/order.
     */
    private fun discordMessages(webhook: String) = StandIn.records("discord/$webhook", "message")

    private val JsonObject.content get() = getValue("content").jsonPrimitive.content

    /**
     * Reads a JSON array of strings from a record.
     */
    private fun names(record: JsonObject, key: String) = record.getValue(key).jsonArray.map { it.jsonPrimitive.content }

    /**
     * SNAPSHOTS is replaced with true or false before use. The range (1.20.2,] leaves 1.20.2 out,
     * and the fabric-api relation carries a separate CurseForge slug.
     */
    private val modArtifact = """
        modArtifact {
            files('libs/mod.jar', 'libs/mod-sources.jar')
            minecraftVersionRange = '(1.20.2,]'
            metadata = 'fabric'
            supportsSnapshots = SNAPSHOTS
            modLoaders.add(ModLoader.FABRIC)
            modLoaders.add(ModLoader.QUILT)
            environment = ModEnvironment.CLIENT
            javaVersions.add(JavaVersion.VERSION_17)
            relations.add(new Relation('fabric-api', Relation.Type.REQUIRES, [(ModRepository.CURSEFORGE): 'fabric-api-cf']))
            relations.add(new Relation('sodium', Relation.Type.BREAKS, [:]))
        }
    """

    private fun curseForge(project: String) = "curseforge { supportedChannels.add(PublishChannel.RELEASE); accessToken = 'cf'; projectId = '$project'; apiEndpoint = '$address' }"

    private fun modrinth(project: String) = "modrinth { supportedChannels.add(PublishChannel.RELEASE); accessToken = 'mr'; projectId = '$project'; apiEndpoint = '$address' }"

    @Test
    fun `the publish task publishes to the targets of its channel in order, handing on their publications`() {
        val project = publish("""
            tasks.register('build') { doLast { file('built').text = 'yes' } }
            tau { publishing { publish {
                channel = PublishChannel.RELEASE
                version = '1.0.1'
                changelog = 'Changes'
                artifact { files('libs/mod.jar') }
                github { supportedChannels.add(PublishChannel.RELEASE); accessToken = 't'; repository = 'order/first'; tagName = 'v1.0.1'; apiEndpoint = '$address'; uploadArtifacts = false }
                github { supportedChannels.add(PublishChannel.PRE_RELEASE); accessToken = 't'; repository = 'order/skipped'; tagName = 'v1.0.1'; apiEndpoint = '$address' }
                discord { supportedChannels.add(PublishChannel.RELEASE); webhookURL = '$address/api/webhooks/order/x'; avatarURL = 'a'; releasePreset('Mod', false) }
                dependsOn('build')
            } } }
        """)

        // Targets of the same type share the type name and get a counter from the second onward.
        // The PRE_RELEASE GitHub target is still registered even though this channel skips it.
        assertEquals(listOf("GitHub", "GitHub (2)", "Discord"), (project.tasks.getByName("taugradle_publish") as PublishTask).targets.map { it.name })
        // dependsOn('build') made the runner run build first.
        assertEquals("yes", File(dir, "built").readText())
        assertEquals(1, StandIn.records("github/order/first", "release").size)
        // The target whose channel differs sent nothing.
        assertEquals(0, StandIn.records("github/order/skipped", "release").size)
        // The Discord message carries the GitHub release link, which shows that the publications
        // of earlier targets reach later ones.
        assertEquals(
            "# Mod 1.0.1 has been released!\nChangelog: ```md\nChanges\n```\n\n[GitHub]($address/order/first/releases/tag/v1.0.1)",
            discordMessages("order").values.single().content,
        )
        // With releasePreset's false argument, the message is sent without files.
        assertEquals(listOf<String>(), StandIn.files("discord/order", "message", discordMessages("order").firstKey()))
    }

    @Test
    fun `validation stops the task before anything is sent`() {
        val targets = """
            discord { supportedChannels.add(PublishChannel.RELEASE); webhookURL = '$address/api/webhooks/invalid/x'; avatarURL = 'a'; setMessage('hi') }
            github { supportedChannels.add(PublishChannel.RELEASE); accessToken = 't'; repository = 'invalid/repo'; tagName = 'v1'; apiEndpoint = '$address' }
        """
        // Returns the message of the IllegalStateException that the failing publish throws.
        fun fails(artifact: String, target: String) = assertThrows<IllegalStateException> {
            publish("tau { publishing { publish { channel = PublishChannel.RELEASE; version = '1'; changelog = ''\n$artifact\n$targets\n$target } } }")
        }.message

        // The discord and github targets are valid, so the git target with no supported channel
        // causes the failure.
        assertEquals("Release targets must have at least one `supportedChannel`!", fails("artifact { files('libs/mod.jar') }", "git { tagName = 'v1' }"))
        // Only file names are compared, so libs/mod.jar and other/mod.jar clash.
        assertEquals("GitHub requires unique file names! Duplicates: [mod.jar]}", fails("artifact { files('libs/mod.jar', 'other/mod.jar') }", ""))
        assertEquals(0, discordMessages("invalid").size)
        assertEquals(0, StandIn.records("github/invalid/repo", "release").size)
    }

    @Test
    fun `github makes a release at the ref's commit with the artifacts as assets`() {
        publish("""
            tau.versioning.version('1.0', 'RELEASE_CANDIDATE', 'build.5', false)
            tau { publishing { publish {
                useTauGradleVersioning()
                changelog = 'Changes'
                artifact { files('libs/mod.jar', 'libs/mod-sources.jar') }
                github { supportedChannels.add(PublishChannel.RELEASE_CANDIDATE); accessToken = 't'; repository = 'gh/mod'; tagName = tau.versioning.releaseTag; apiEndpoint = '$address' }
            } } }
        """)

        val release = StandIn.records("github/gh/mod", "release").values.single()
        // The release is named after the derived version, and its tag is the versioning's
        // releaseTag.
        assertEquals("1.0.1-rc.1", release.getValue("name").jsonPrimitive.content)
        assertEquals("release/1.0.1-rc.1", release.getValue("tag_name").jsonPrimitive.content)
        assertEquals("Changes", release.getValue("body").jsonPrimitive.content)
        // The RELEASE_CANDIDATE channel makes a GitHub prerelease.
        assertTrue(release.getValue("prerelease").jsonPrimitive.boolean)
        // With ref left at its default, the release targets the full id of HEAD.
        assertEquals(git.repository.resolve("HEAD").name, release.getValue("target_commitish").jsonPrimitive.content)
        // The names are sorted because the order of the asset records is not the point of this
        // check.
        assertEquals(listOf("mod-sources.jar", "mod.jar"), StandIn.records("github/gh/mod", "asset").values.map { it.getValue("name").jsonPrimitive.content }.sorted())
    }

    @Test
    fun `git tags the ref's commit in the remote`() {
        publish("""
            tau { publishing { publish {
                channel = PublishChannel.RELEASE; version = '1'; changelog = ''
                git { supportedChannels.add(PublishChannel.RELEASE); tagName = 'v1'; ref = 'HEAD~1' }
            } } }
        """)

        // single() means the remote holds exactly one tag: v1 was pushed, and the local
        // release/1.0.0 tag was not.
        val tag = git.lsRemote().setRemote("origin").setTags(true).call().single()
        assertEquals("refs/tags/v1", tag.name)
        // HEAD~1 is the tagged "First" commit; the lightweight tag's object id is that commit's
        // id.
        assertEquals(git.repository.resolve("HEAD~1"), tag.objectId)
    }

    @Test
    fun `discord's test build message links the release and the comparison, cut to fit`() {
        (1..40).forEach { commit("Change number $it, with a message long enough to fill the message quickly") }
        publish("""
            tau.versioning.version('1.0', null, null, false)
            tau { publishing { publish {
                useTauGradleVersioning()
                changelog = 'Changes'
                artifact { files('libs/mod.jar') }
                discord { supportedChannels.add(PublishChannel.DEV_BUILD); webhookURL = '$address/api/webhooks/builds/x'; avatarURL = 'a'; testBuildPreset('Mod', 'https://example.org/mod/') }
            } } }
        """)

        val (id, message) = discordMessages("builds").entries.single()
        val lines = message.content.lines()
        assertEquals("# [Mod 1.0.1-dev](<https://example.org/mod/releases/release/1.0.1-dev>) has been released!", lines[0])
        assertEquals("Changes since last build: <https://example.org/mod/compare/release/1.0.0...release/1.0.1-dev>", lines[1])
        // The newest commit is listed first, followed by its author.
        assertTrue(lines[3].endsWith("] Change number 40, with a message long enough to fill the message quickly (Dev)"))
        val kept = lines.count { it.startsWith("- [") }
        // The commits since release/1.0.0 are these 40 plus "Add things", 41 in all; only some of
        // them fit under 2000 characters.
        assertTrue(message.content.length < 2000 && kept < 41)
        // The commit lines that were cut are counted in the "(and N more...)" note: kept plus N
        // makes 41.
        assertTrue(message.content.contains("(and ${41 - kept} more...)```\nChanges since last release: ```md\nChanges\n```\n"))
        assertEquals("Mod Test Builds", message.getValue("username").jsonPrimitive.content)
        // testBuildPreset attaches the artifact's file to the message.
        assertEquals(listOf("mod.jar"), StandIn.files("discord/builds", "message", id))
    }

    // CurseForge's version names by id, as the stand-in serves them
    private val curseForgeNames by lazy {
        // Maps id to name, so the assertions compare readable version names instead of the ids
        // sent.
        Json.parseToJsonElement(StandIn.get("/api/game/versions")).jsonArray.associate { it.jsonObject.getValue("id").jsonPrimitive.int to it.jsonObject.getValue("name").jsonPrimitive.content }
    }

    @Test
    fun `curseforge takes the first file with its versions and relations, and the others as its additional files`() {
        publish("""
            tau { publishing { publish {
                channel = PublishChannel.RELEASE; version = '1.0.1'; changelog = 'Changes'
                ${modArtifact.replace("SNAPSHOTS", "true")}
                ${curseForge("cf")}
            } } }
        """)

        val files = StandIn.records("curseforge/cf", "file")
        // Records are sorted by id, so the first one is the main file and the second the
        // additional file.
        val (file, additional) = files.values.toList()
        // With snapshots on, the range adds the CurseForge snapshot names, and loaders, Java and
        // environment are sent as game versions too.
        assertEquals(
            setOf("1.20.5-Snapshot", "1.20.4", "1.20.3", "1.20.3-Snapshot", "Fabric", "Quilt", "Java 17", "Client"),
            file.getValue("gameVersions").jsonArray.map { curseForgeNames[it.jsonPrimitive.int] }.toSet(),
        )
        // fabric-api is sent under its CurseForge slug from the relation's map; sodium has no
        // entry there and keeps its own id.
        assertEquals(
            """{"projects":[{"slug":"fabric-api-cf","type":"requiredDependency"},{"slug":"sodium","type":"incompatible"}]}""",
            file.getValue("relations").toString(),
        )
        assertEquals("release", file.getValue("releaseType").jsonPrimitive.content)
        // The display name is the version, a plus sign and the artifact's metadata.
        assertEquals("1.0.1+fabric", file.getValue("displayName").jsonPrimitive.content)
        assertEquals("Changes", file.getValue("changelog").jsonPrimitive.content)
        assertFalse(additional.containsKey("gameVersions"))
        // The additional file carries no versions and is tied to the main file by parentFileID.
        assertEquals(files.firstKey(), additional.getValue("parentFileID").jsonPrimitive.int)
        assertEquals(listOf("mod.jar"), StandIn.files("curseforge/cf", "file", files.firstKey()))
        assertEquals(listOf("mod-sources.jar"), StandIn.files("curseforge/cf", "file", files.lastKey()))
    }

    @Test
    fun `modrinth makes one version with all the files`() {
        publish("""
            tau { publishing { publish {
                channel = PublishChannel.PRE_RELEASE; version = '1.0.1'; changelog = 'Changes'
                ${modArtifact.replace("SNAPSHOTS", "false")}
                ${modrinth("mr").replace("RELEASE", "PRE_RELEASE")}
            } } }
        """)

        val (id, version) = StandIn.records("modrinth/mr", "version").entries.single()
        // With snapshots off, only the releases in the range remain.
        assertEquals(listOf("1.20.4", "1.20.3"), names(version, "game_versions"))
        assertEquals(listOf("fabric", "quilt"), names(version, "loaders"))
        assertEquals(
            """[{"project_id":"fabric-api","dependency_type":"required"},{"project_id":"sodium","dependency_type":"incompatible"}]""",
            version.getValue("dependencies").toString(),
        )
        // The PRE_RELEASE channel maps to Modrinth's beta type.
        assertEquals("beta", version.getValue("version_type").jsonPrimitive.content)
        assertEquals("1.0.1+fabric", version.getValue("version_number").jsonPrimitive.content)
        // Each file is sent as a numbered part, and file_parts lists the part names.
        assertEquals(listOf("file0", "file1"), names(version, "file_parts"))
        assertEquals(listOf("mod-sources.jar", "mod.jar"), StandIn.files("modrinth/mr", "version", id))
    }

    @Test
    fun `a release to github, curseforge and modrinth is announced on discord with their links`() {
        publish("""
            tau { publishing { publish {
                channel = PublishChannel.RELEASE; version = '1.0.1'; changelog = 'Changes'
                ${modArtifact.replace("SNAPSHOTS", "false")}
                github { supportedChannels.add(PublishChannel.RELEASE); accessToken = 't'; repository = 'all/mod'; tagName = 'v1.0.1'; apiEndpoint = '$address' }
                ${curseForge("all")}
                ${modrinth("all")}
                discord { supportedChannels.add(PublishChannel.RELEASE); webhookURL = '$address/api/webhooks/all/x'; avatarURL = 'a'; releasePreset('Mod', false) }
            } } }
        """)

        val cf = StandIn.records("curseforge/all", "file").firstKey()
        val mr = StandIn.records("modrinth/all", "version").firstKey()
        // The links come in target order, joined by " | ", on the message's last line.
        assertEquals(
            "[GitHub]($address/all/mod/releases/tag/v1.0.1) | [CurseForge](https://www.curseforge.com/projects/all/files/$cf) | [Modrinth](https://modrinth.com/project/all/version/$mr)",
            discordMessages("all").values.single().content.lines().last(),
        )
    }
}
