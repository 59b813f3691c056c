/*
 * Stand-in for JDA's internal request classes (relocated by DiscordSRV): Discord's REST routes and
 * the RestAction that sends a body on a compiled route.
 */
package github.scarsz.discordsrv.dependencies.jda.internal.requests

import github.scarsz.discordsrv.dependencies.jda.api.JDA
import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction
import github.scarsz.discordsrv.dependencies.okhttp3.RequestBody
import java.util.concurrent.CompletableFuture

/** A REST route: an HTTP [method] and a path with `{name}` parameters. */
class Route private constructor(val method: String, val route: String) {

    /** The route with its parameters filled in, in order, by [params]. */
    fun compile(vararg params: String): CompiledRoute {
        val names = Regex("\\{[^}]+}").findAll(route).toList()
        require(names.size == params.size) { "Route $route takes ${names.size} parameters" }
        var path = route
        names.zip(params).forEach { (name, value) -> path = path.replaceFirst(name.value, value) }
        return CompiledRoute(method, path)
    }

    /** A route ready to send. */
    class CompiledRoute(val method: String, val compiledRoute: String)

    object Messages {
        @JvmField
        val SEND_MESSAGE = Route("POST", "channels/{channel_id}/messages")
    }

    object Channels {
        @JvmField
        val CREATE_WEBHOOK = Route("POST", "channels/{channel_id}/webhooks")
    }

    object Webhooks {
        @JvmField
        val EXECUTE_WEBHOOK = Route("POST", "webhooks/{webhook_id}/{token}")
    }
}

/** Sends [data] on [route] through [api]; its result is null (the answer is not read). */
class RestActionImpl<T>(
    private val api: JDA,
    private val route: Route.CompiledRoute,
    private val data: RequestBody?,
) : RestAction<T> {
    override fun submit(): CompletableFuture<T> =
        CompletableFuture.supplyAsync {
            api.execute(route, data)
            @Suppress("UNCHECKED_CAST")
            null as T
        }
}
