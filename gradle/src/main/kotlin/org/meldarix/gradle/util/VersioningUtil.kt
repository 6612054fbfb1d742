/*
 * Helpers that zero a semver patch number and trim trailing ".0" version segments.
 */
package org.meldarix.gradle.util

import io.github.z4kn4fein.semver.Version

fun Version.withoutPatch() = copy(patch = 0)

fun String.stripDotZero(): String {
    return replace(Regex("(\\.0)+\$"), "")
}
