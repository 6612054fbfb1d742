package org.meldarix.gradle.publishing

import org.meldarix.gradle.TauGradleExtension

/**
 * Throws if no PublishingExtension has been registered on this extension yet.
 */
val TauGradleExtension.publishing: PublishingExtension
	get() = extensions.getByType(PublishingExtension::class.java)
