package org.meldarix.gradle.runner

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does the gradle command's part: `<build folder> <task>...` applies the folder's build.gradle and runs the tasks.
 */
fun main(args: Array<String>) {
    val status = try {
        runTasks(project(File(args[0])), args.drop(1))
        0
    } catch (e: Throwable) {
        e.printStackTrace()
        1
    }
    // Gradle leaves non-daemon threads behind
    exitProcess(status)
}

fun project(dir: File): Project =
    ProjectBuilder.builder().withProjectDir(dir).build().also { it.apply(mapOf("from" to "build.gradle")) }

fun runTasks(project: Project, names: List<String>) {
    val done = HashSet<Task>()
    names.forEach { run(project.tasks.getByName(it), done) }
}

// Dependencies first, then the task with its output folders made, then the tasks it is finalized by.
private fun run(task: Task, done: MutableSet<Task>) {
    if (!done.add(task)) return
    task.taskDependencies.getDependencies(task).forEach { run(it, done) }
    task.outputs.files.forEach { it.parentFile.mkdirs() }
    println("> Task ${task.path}")
    task.actions.forEach { it.execute(task) }
    task.finalizedBy.getDependencies(task).forEach { run(it, done) }
}
