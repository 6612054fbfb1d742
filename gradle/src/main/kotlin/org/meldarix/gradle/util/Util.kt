/*
 * Helpers for joining strings and summing their lengths, removing list ends, finding matches
 * strictly after or before an index, and guessing a file's content type.
 */
package org.meldarix.gradle.util

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

fun CharSequence.capitalized() =
    if (isEmpty()) toString() else this[0].titlecase() + drop(1)

fun List<String>.concat(): String =
    fold("") { acc, v -> acc + v }

val List<String>.flatLength: Int
    get() = fold(0) { acc, v -> acc + v.length }

/**
 * Both pops throw on an empty list.
 */
inline fun <T> MutableList<T>.popFirst(): T = removeAt(0)
inline fun <T> MutableList<T>.popLast(): T = removeAt(lastIndex)

/**
 * The scan starts at fromIndex + 1, so fromIndex itself is never tested; for [a, b, a] after 0
 * matching a, it returns 2.
 */
fun <T> List<T>.indexOfAfter(fromIndex: Int,  predicate: (T) -> Boolean): Int? {
    var i = fromIndex + 1
    while (i < size) {
        if (predicate(this[i])) {
            return i
        }
        ++i
    }
    return null
}

fun <T> List<T>.indexOfAfter(fromIndex: Int, value: T): Int? = indexOfAfter(fromIndex) { it == value }

inline fun <T> List<T>.nextAfter(fromIndex: Int, noinline predicate: (T) -> Boolean): T? = indexOfAfter(fromIndex, predicate)?.let { get(it) }
/**
 * If nothing matches fromPredicate, indexOfFirst gives -1 and the scan starts at index 0.
 */
inline fun <T> List<T>.nextAfter(fromPredicate: (T) -> Boolean, noinline predicate: (T) -> Boolean): T? = indexOfAfter(indexOfFirst(fromPredicate), predicate)?.let { get(it) }

fun <T> List<T>.indexOfBefore(fromIndex: Int,  predicate: (T) -> Boolean): Int? {
    var i = fromIndex - 1
    while (i >= 0) {
        if (predicate(this[i])) {
            return i
        }
        --i
    }
    return null
}

fun <T> List<T>.indexOfBefore(fromIndex: Int, value: T): Int? = indexOfBefore(fromIndex) { it == value }

inline fun <T> List<T>.nextBefore(fromIndex: Int, noinline predicate: (T) -> Boolean): T? = indexOfBefore(fromIndex, predicate)?.let { get(it) }
/**
 * If nothing matches fromPredicate, indexOfLast gives -1, the scan starts at -2 and the result is
 * null.
 */
inline fun <T> List<T>.nextBefore(fromPredicate: (T) -> Boolean, noinline predicate: (T) -> Boolean): T? = indexOfBefore(indexOfLast(fromPredicate), predicate)?.let { get(it) }

/**
 * When the platform cannot determine the type it returns null, and plain ASCII text is assumed.
 */
val Path.contentType: String get() = Files.probeContentType(this) ?: "text/plain; charset=us-ascii"
val File.contentType: String get() = toPath().contentType
