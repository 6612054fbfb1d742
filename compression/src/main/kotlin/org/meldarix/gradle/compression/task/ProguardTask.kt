/*
 * Reads the running JVM's home directory from the java.home system property.
 */
package org.meldarix.gradle.compression.task

private val javaHome =
    System.getProperty("java.home")!!
