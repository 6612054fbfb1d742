/*
 * Selects whether JSON entries are rewritten minified or pretty printed.
 */
package org.meldarix.gradle.compression

enum class JsonShrinkingType {
	MINIFY,
	PRETTY_PRINT,
}
