/*
 * Stand-in for JDA's RestAction (relocated by DiscordSRV): a request that is sent only when submitted.
 */
package github.scarsz.discordsrv.dependencies.jda.api.requests

import java.util.concurrent.CompletableFuture

interface RestAction<T> {
    /** Sends the request; the future completes with the result or fails with Discord's error. */
    fun submit(): CompletableFuture<T>
}
