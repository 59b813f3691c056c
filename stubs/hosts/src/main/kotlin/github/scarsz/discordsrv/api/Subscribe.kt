/*
 * Stand-in for DiscordSRV's @Subscribe: marks a method of a subscribed listener as an event handler.
 */
package github.scarsz.discordsrv.api

/** The method takes one event parameter and is called for each event of that type. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscribe
