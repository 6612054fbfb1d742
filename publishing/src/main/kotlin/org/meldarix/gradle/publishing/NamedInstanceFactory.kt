/*
 * Creates container elements through the project's ObjectFactory, passing the requested name first
 * and then the fixed extra arguments to the new instance's constructor.
 */
package org.meldarix.gradle.publishing

import kotlin.reflect.KClass
import org.gradle.api.NamedDomainObjectFactory

class NamedInstanceFactory<T : Any>(
    private val extension: PublishingExtension,
    private val kClass: KClass<T>,
    private val args: Array<out Any>
) : NamedDomainObjectFactory<T> {
    override fun create(name: String): T = extension.project.objects.newInstance(kClass.java, name, *args)
}
