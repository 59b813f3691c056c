/*
 * Stand-in for Plasmo Voice's addon annotation (not served by any registry).
 */
package su.plo.voice.api.addon.annotation

import su.plo.voice.api.addon.AddonLoaderScope

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Addon(
    val id: String,
    val scope: AddonLoaderScope,
    val version: String,
    val authors: Array<String> = [],
)
