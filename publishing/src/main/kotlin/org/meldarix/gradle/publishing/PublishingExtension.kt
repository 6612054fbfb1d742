/*
 * Gathers a build script's publishing settings into one registered PublishTask. publish registers
 * the task and then runs the user's block. In that block, the property setters write straight into
 * the task's Gradle properties, and the helper methods register named elements in two polymorphic
 * containers. Listeners installed at construction copy each added element into the matching
 * collection on the task. Because task is lateinit, the property accessors, listeners and
 * dependsOn work only after publish has assigned it.
 */
package org.meldarix.gradle.publishing

import groovy.lang.Closure
import groovy.lang.DelegatesTo
import org.gradle.api.Action
import org.gradle.api.ExtensiblePolymorphicDomainObjectContainer
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.PolymorphicDomainObjectContainer
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider
import org.meldarix.gradle.TauGradleExtension
import org.meldarix.gradle.publishing.api.PublishChannel
import org.meldarix.gradle.publishing.api.artifact.Artifact
import org.meldarix.gradle.publishing.api.minecraft.target.CurseForgePublishTarget
import org.meldarix.gradle.publishing.api.minecraft.target.ModrinthPublishTarget
import org.meldarix.gradle.publishing.api.target.DiscordPublishTarget
import org.meldarix.gradle.publishing.api.target.GitHubPublishTarget
import org.meldarix.gradle.publishing.api.target.GitTagPublishTarget
import org.meldarix.gradle.publishing.api.target.PublishTarget
import org.meldarix.gradle.publishing.task.PublishTask
import org.meldarix.gradle.tau
import org.meldarix.gradle.versioning.versioning

abstract class PublishingExtension(internal val project: Project) {
    private val tau: TauGradleExtension = project.tau
    private lateinit var task: TaskProvider<PublishTask>

    private val artifacts: ExtensiblePolymorphicDomainObjectContainer<Artifact> =
        project.objects.polymorphicDomainObjectContainer(Artifact::class.java)

    private val targets: ExtensiblePolymorphicDomainObjectContainer<PublishTarget> =
        project.objects.polymorphicDomainObjectContainer(PublishTarget::class.java)

    init {
        // Artifacts are built from their name alone. The listener forwards each added artifact
        // into the task's artifacts, so it must not fire before publish assigns task.
        artifacts.registerFactory<Artifact>()
        artifacts.whenObjectAdded { artifact ->
            task.get().artifacts.add(artifact)
        }

        // Each target type is created with its name followed by the project, so these constructors
        // must accept both. Added targets are forwarded to the task the same way artifacts are.
        targets.registerFactory<CurseForgePublishTarget>(project)
        targets.registerFactory<ModrinthPublishTarget>(project)
        targets.registerFactory<GitHubPublishTarget>(project)
        targets.registerFactory<GitTagPublishTarget>(project)
        targets.registerFactory<DiscordPublishTarget>(project)

        targets.whenObjectAdded { target ->
            task.get().targets.add(target)
        }
    }

    /**
     * Clears the name counter so default names restart at their base form. It then registers the
     * task before running action, so the block's setters and helpers can reach task. Returns that
     * same provider.
     */
    fun publish(action: PublishingExtension.() -> Unit): TaskProvider<PublishTask> {
        counter.clear()
        task = project.tasks.register("taugradle_publish", PublishTask::class.java)
        action(this)
        return task
    }

    /**
     * Each access goes through task.get(), which realizes the task. get() throws if the channel
     * property has no value yet.
     */
    var channel: PublishChannel
        get() = task.get().channel.get()
        set(value) {
            task.get().channel.set(value)
        }

    var version: String
        get() = task.get().version.get()
        set(value) {
            task.get().version.set(value)
        }

    /**
     * Unlike channel and version, this may be absent. The getter returns null when unset, and
     * setting null clears the property.
     */
    var displayVersion: String?
        get() = task.get().displayVersion.orNull
        set(value) {
            task.get().displayVersion.set(value)
        }

    fun useTauGradleVersioning() {
        // valueOf matches enum constant names exactly, so a channel string with different case or
        // spelling throws IllegalArgumentException, and version and displayVersion are then left
        // unset.
        channel = PublishChannel.valueOf(tau.versioning.releaseChannel)
        version = tau.versioning.version
        displayVersion = tau.versioning.versionNoMetadata
    }

    var changelog: String
        get() = task.get().changelog.get()
        set(value) {
            task.get().changelog.set(value)
        }

    /**
     * Closure variants pass the element to project.configure, which runs the closure with the
     * element as its delegate, then defer to the Action overloads. Calls without a name take their
     * default from getName.
     */
    fun artifact(@DelegatesTo(Artifact::class) closure: Closure<*>) = artifact(
        action = { project.configure(it, closure) }
    )

    fun artifact(name: String, @DelegatesTo(Artifact::class) closure: Closure<*>) = artifact(
        name = name, action = { project.configure(it, closure) }
    )

    fun artifact(action: Action<Artifact>) = artifact(getName("Artifact"), action)
    fun artifact(name: String, action: Action<Artifact>) = artifacts.maybeRegister<Artifact>(name, action)

    fun modArtifact(@DelegatesTo(Artifact::class) closure: Closure<*>) = modArtifact(
        action = { project.configure(it, closure) }
    )

    fun modArtifact(name: String, @DelegatesTo(Artifact::class) closure: Closure<*>) = modArtifact(
        name = name, action = { project.configure(it, closure) }
    )

    /**
     * Uses its own counter key, so unnamed mod artifacts become "Mod", "Mod (2)" independently of
     * the "Artifact" sequence. The element type is still plain Artifact.
     */
    fun modArtifact(action: Action<Artifact>) = modArtifact(getName("Mod"), action)
    fun modArtifact(name: String, action: Action<Artifact>) = artifacts.maybeRegister<Artifact>(name, action)

    fun curseforge(@DelegatesTo(CurseForgePublishTarget::class) closure: Closure<*>) = curseforge(
        action = { project.configure(it, closure) }
    )

    fun curseforge(name: String, @DelegatesTo(CurseForgePublishTarget::class) closure: Closure<*>) = curseforge(
        name = name, action = { project.configure(it, closure) }
    )

    fun curseforge(action: Action<CurseForgePublishTarget>) = curseforge(getName("CurseForge"), action)
    fun curseforge(name: String, action: Action<CurseForgePublishTarget>) = targets.maybeRegister(name, action)

    fun modrinth(@DelegatesTo(ModrinthPublishTarget::class) closure: Closure<*>) = modrinth(
        action = { project.configure(it, closure) }
    )

    fun modrinth(name: String, @DelegatesTo(ModrinthPublishTarget::class) closure: Closure<*>) = modrinth(
        name = name, action = { project.configure(it, closure) }
    )

    fun modrinth(action: Action<ModrinthPublishTarget>) = modrinth(getName("Modrinth"), action)
    fun modrinth(name: String, action: Action<ModrinthPublishTarget>) = targets.maybeRegister(name, action)

    fun github(@DelegatesTo(GitHubPublishTarget::class) closure: Closure<*>) = github(
        action = { project.configure(it, closure) }
    )

    fun github(name: String, @DelegatesTo(GitHubPublishTarget::class) closure: Closure<*>) = github(
        name = name, action = { project.configure(it, closure) }
    )

    fun github(action: Action<GitHubPublishTarget>) = github(getName("GitHub"), action)
    fun github(name: String, action: Action<GitHubPublishTarget>) = targets.maybeRegister(name, action)

    fun git(@DelegatesTo(GitTagPublishTarget::class) closure: Closure<*>) = git(
        action = { project.configure(it, closure) }
    )

    fun git(name: String, @DelegatesTo(GitTagPublishTarget::class) closure: Closure<*>) = git(
        name = name, action = { project.configure(it, closure) }
    )

    fun git(action: Action<GitTagPublishTarget>) = git(getName("Git"), action)
    fun git(name: String, action: Action<GitTagPublishTarget>) = targets.maybeRegister(name, action)

    fun discord(@DelegatesTo(DiscordPublishTarget::class) closure: Closure<*>) = discord(
        action = { project.configure(it, closure) }
    )

    fun discord(name: String, @DelegatesTo(DiscordPublishTarget::class) closure: Closure<*>) = discord(
        name = name, action = { project.configure(it, closure) }
    )

    fun discord(action: Action<DiscordPublishTarget>) = discord(getName("Discord"), action)
    fun discord(name: String, action: Action<DiscordPublishTarget>) = targets.maybeRegister(name, action)

    private inline fun <reified T : Any> ExtensiblePolymorphicDomainObjectContainer<in T>.registerFactory(
        vararg args: Any
    ) {
        // Binds T to a NamedInstanceFactory holding args, so a later register(name, T) ends in
        // newInstance(T, name, *args).
        registerFactory(T::class.java, NamedInstanceFactory(this@PublishingExtension, T::class, args))
    }

    private inline fun <reified T : Any> PolymorphicDomainObjectContainer<in T>.maybeRegister(
        name: String, action: Action<T>
    ): NamedDomainObjectProvider<T> {
        // Reusing a name applies action to the existing element instead of registering a
        // duplicate, so repeated calls with one name add up their configuration.
        return if (names.contains(name)) {
            named(name, T::class.java, action)
        } else {
            register(name, T::class.java, action)
        }
    }

    /**
     * Realizes the publish task, forwards the arguments to its dependsOn and returns that task.
     */
    fun dependsOn(vararg tasks: Any): Task = task.get().dependsOn(
        tasks
    )

    companion object {
        // Held in the companion, so the counts are shared by all PublishingExtension instances
        // rather than kept per project. Any publish call resets them for all instances.
        private val counter = hashMapOf<String, Int>()

        // Returns the name unchanged on first use, then "name (2)", "name (3)", ...
        private fun getName(name: String): String {
            // For example, the first call for "GitHub" reads 1, stores 2 and returns "GitHub". The
            // next call reads 2, stores 3 and returns "GitHub (2)".
            val n = counter.getOrDefault(name, 1)
            counter[name] = n + 1
            return if (n == 1) {
                name
            } else {
                "$name ($n)"
            }
        }
    }
}

/**
 * Looks the extension up by type among TauGradleExtension's extensions. getByType throws if none
 * was added.
 */
val TauGradleExtension.publishing: PublishingExtension
    get() = extensions.getByType(PublishingExtension::class.java)
