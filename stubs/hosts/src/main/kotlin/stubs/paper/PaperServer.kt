/*
 * Harness of the Paper stand-in: a server in one process with a folder on disk. It loads plugins
 * from their plugin.yml `main` class on the class path, enables and disables them, joins players by
 * name with permissions, fires events to the listeners plugins register, and keeps (and prints) its
 * log and the chat lines everyone sees.
 */
package stubs.paper

import stubs.handlerMethods
import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.slf4j.event.Level
import org.slf4j.helpers.LegacyAbstractLogger
import org.slf4j.helpers.MessageFormatter
import org.slf4j.Marker
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A Paper server whose plugins live in `<folder>/plugins/<name>`; it is Bukkit's server until [stop]. */
class PaperServer(val folder: File) : Server, PluginManager {
    private class Handler(val plugin: Plugin, val listener: Listener, val method: Method)

    private val plugins = LinkedHashMap<String, JavaPlugin>()
    private val handlers = CopyOnWriteArrayList<Handler>()
    private val players = ConcurrentHashMap<String, StubPlayer>()
    private val logLines = CopyOnWriteArrayList<String>()
    private val chatLines = CopyOnWriteArrayList<String>()

    /** Every line the server logged so far: its own, the plugins' loggers' and the chat. */
    val log: List<String> get() = logLines

    /** Every chat line shown to the players so far, as `<name> message`. */
    val chat: List<String> get() = chatLines

    init {
        Bukkit.setServer(this)
    }

    /** Adds [line] to the log and prints it. */
    fun log(line: String) {
        logLines += line
        println(line)
    }

    /**
     * Loads the plugin described by the plugin.yml resource [descriptor] of [classLoader]: creates
     * its `main` class and calls its `onLoad`.
     */
    fun loadPlugin(
        descriptor: String = "plugin.yml",
        classLoader: ClassLoader = PaperServer::class.java.classLoader,
    ): JavaPlugin {
        val yml = requireNotNull(classLoader.getResource(descriptor)) { "No $descriptor on the class path" }
        val fields = yml.readText().lines()
            .filter { it.isNotEmpty() && !it[0].isWhitespace() && ':' in it && !it.startsWith("#") }
            .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim().removeSurrounding("\"") }
        val main = Class.forName(fields.getValue("main"), true, classLoader)
        return addPlugin(fields.getValue("name"), main.getDeclaredConstructor().newInstance() as JavaPlugin)
    }

    /** Loads [plugin] under [name] (for a plugin that comes without a plugin.yml) and calls its `onLoad`. */
    fun addPlugin(name: String, plugin: JavaPlugin): JavaPlugin {
        plugin.init(name, this, File(folder, "plugins/$name"), PluginLogger(name))
        synchronized(plugins) { plugins[name] = plugin }
        log("[INFO] Loading $name")
        plugin.onLoad()
        return plugin
    }

    fun enable(plugin: JavaPlugin) {
        log("[INFO] Enabling ${plugin.name}")
        plugin.isEnabled = true
    }

    /** Disables [plugin] and drops its listeners. */
    fun disable(plugin: JavaPlugin) {
        if (!plugin.isEnabled) return
        log("[INFO] Disabling ${plugin.name}")
        plugin.isEnabled = false
        handlers.removeIf { it.plugin === plugin }
    }

    /** Enables every loaded plugin in load order. */
    fun enableAll() = synchronized(plugins) { plugins.values.toList() }.forEach(::enable)

    /** Connects a player called [name] who has [permissions], and fires the join event. */
    fun join(name: String, vararg permissions: String): StubPlayer {
        val player = StubPlayer(name, permissions.toSet())
        players[name] = player
        log("[INFO] $name joined the game")
        callEvent(PlayerJoinEvent(player))
        return player
    }

    /** Disconnects the player called [name] after firing the quit event. */
    fun quit(name: String) {
        val player = players[name] ?: return
        callEvent(PlayerQuitEvent(player))
        players.remove(name)
        log("[INFO] $name left the game")
    }

    /** Disconnects everyone, disables every plugin in reverse load order and stops being Bukkit's server. */
    fun stop() {
        players.keys.toList().forEach(::quit)
        synchronized(plugins) { plugins.values.toList() }.asReversed().forEach(::disable)
        Bukkit.setServer(null)
    }

    /** Shows [line] to everyone as a chat line of its own (a broadcast), and logs it. */
    fun broadcast(line: String) {
        chatLines += line
        log("[INFO] [Chat] $line")
        players.values.forEach { it.sendMessage(line) }
    }

    override fun getPluginManager(): PluginManager = this

    override fun getPlayerExact(name: String): Player? = players[name]

    override fun getOnlinePlayers(): Collection<Player> = players.values.toList()

    override fun getPlugin(name: String): Plugin? = synchronized(plugins) { plugins[name] }

    override fun registerEvents(listener: Listener, plugin: Plugin) {
        handlerMethods(listener, EventHandler::class.java).forEach { handlers += Handler(plugin, listener, it) }
    }

    /** A handler that throws is logged; the others still run. */
    override fun callEvent(event: Event) {
        for (handler in handlers) {
            if (!handler.method.parameterTypes[0].isInstance(event)) continue
            if (handler.method.getAnnotation(EventHandler::class.java).ignoreCancelled &&
                (event as? Cancellable)?.isCancelled == true
            ) continue
            try {
                handler.method.invoke(handler.listener, event)
            } catch (e: InvocationTargetException) {
                log("[ERROR] [${handler.plugin.name}] Could not pass ${event.javaClass.simpleName}: ${e.cause}")
            }
        }
    }

    /** An online player; [messages] are the lines shown to them. */
    inner class StubPlayer(private val playerName: String, private val permissions: Set<String>) : Player {
        val messages: MutableList<String> = CopyOnWriteArrayList()

        override fun getName(): String = playerName

        override fun hasPermission(permission: String): Boolean = permission in permissions

        /** Fires the chat event; unless cancelled, the formatted line goes to the log and to everyone. */
        override fun chat(message: String) {
            val event = AsyncPlayerChatEvent(this, message)
            callEvent(event)
            if (event.isCancelled) return
            val line = String.format(event.format, playerName, event.message)
            chatLines += line
            log("[INFO] [Chat] $line")
            players.values.forEach { it.sendMessage(line) }
        }

        override fun sendMessage(message: String) {
            messages += message
        }
    }

    /** A plugin's SLF4J logger: writes `[LEVEL] [plugin] message` lines into the server log. */
    private inner class PluginLogger(private val pluginName: String) : LegacyAbstractLogger() {
        override fun getName(): String = pluginName

        override fun isTraceEnabled(): Boolean = false

        override fun isDebugEnabled(): Boolean = false

        override fun isInfoEnabled(): Boolean = true

        override fun isWarnEnabled(): Boolean = true

        override fun isErrorEnabled(): Boolean = true

        override fun getFullyQualifiedCallerName(): String? = null

        override fun handleNormalizedLoggingCall(
            level: Level,
            marker: Marker?,
            messagePattern: String?,
            arguments: Array<out Any?>?,
            throwable: Throwable?,
        ) {
            val text = MessageFormatter.basicArrayFormat(messagePattern, arguments)
            log("[$level] [$pluginName] $text" + (throwable?.let { ": $it" } ?: ""))
        }
    }
}
