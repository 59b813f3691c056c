/*
 * Harness of the Paper stand-in: a server in one process with a folder on disk and a server (main)
 * thread. It loads plugins from their plugin.yml `main` class on the class path, enables and
 * disables them, joins players by name with permissions (and the plugin.yml permissions that are
 * `default: true`), fires events to the listeners plugins register (a synchronous event only on the
 * server thread, as Bukkit does), runs the scheduler's tasks on the server thread, and keeps (and
 * prints) its log and the chat lines everyone sees. Its own calls run on the server thread.
 */
package stubs.paper

import stubs.handlerMethods
import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.slf4j.event.Level
import org.slf4j.helpers.LegacyAbstractLogger
import org.slf4j.helpers.MessageFormatter
import org.slf4j.Marker
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/** A Paper server whose plugins live in `<folder>/plugins/<name>`; it is Bukkit's server until [stop]. */
class PaperServer(val folder: File) : Server, PluginManager, BukkitScheduler {
    private class Handler(val plugin: Plugin, val listener: Listener, val method: Method)

    private val plugins = LinkedHashMap<String, JavaPlugin>()
    private val handlers = CopyOnWriteArrayList<Handler>()
    private val players = ConcurrentHashMap<String, StubPlayer>()
    private val logLines = CopyOnWriteArrayList<String>()
    private val chatLines = CopyOnWriteArrayList<String>()
    private val defaultPermissions = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var mainThread: Thread? = null
    private val mainExecutor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "Server thread").apply { isDaemon = true }.also { mainThread = it }
    }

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

    /** Runs [block] on the server thread, after the tasks queued there, and returns its result. */
    fun <T> onServerThread(block: () -> T): T {
        if (isPrimaryThread()) return block()
        try {
            return mainExecutor.submit(Callable(block)).get()
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
    }

    /**
     * Loads the plugin described by the `plugin.yml` on the class path: creates its `main` class;
     * its permissions that are `default: true` are held by every player.
     */
    fun loadPlugin(): JavaPlugin {
        val classLoader = PaperServer::class.java.classLoader
        val lines = requireNotNull(classLoader.getResource("plugin.yml")) { "No plugin.yml on the class path" }.readText().lines()
        val fields = lines
            .filter { it.isNotEmpty() && !it[0].isWhitespace() && ':' in it && !it.startsWith("#") }
            .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim().removeSurrounding("\"") }
        var permission = ""
        lines.dropWhile { it != "permissions:" }.drop(1).takeWhile { it.isBlank() || it[0].isWhitespace() }.map(String::trim)
            .forEach { if (it.endsWith(":")) permission = it.dropLast(1) else if (it == "default: true") defaultPermissions += permission }
        val main = Class.forName(fields.getValue("main"), true, classLoader)
        return addPlugin(fields.getValue("name"), main.getDeclaredConstructor().newInstance() as JavaPlugin)
    }

    /** Loads [plugin] under [name] (for a plugin that comes without a plugin.yml). */
    fun addPlugin(name: String, plugin: JavaPlugin): JavaPlugin {
        plugin.init(name, this, File(folder, "plugins/$name"), PluginLogger(name))
        synchronized(plugins) { plugins[name] = plugin }
        log("[INFO] Loading $name")
        return plugin
    }

    fun enable(plugin: JavaPlugin) = onServerThread {
        log("[INFO] Enabling ${plugin.name}")
        plugin.isEnabled = true
    }

    /** Disables [plugin] and drops its listeners. */
    fun disable(plugin: JavaPlugin) = onServerThread {
        if (!plugin.isEnabled) return@onServerThread
        log("[INFO] Disabling ${plugin.name}")
        plugin.isEnabled = false
        handlers.removeIf { it.plugin === plugin }
    }

    /** Enables every loaded plugin in load order. */
    fun enableAll() = synchronized(plugins) { plugins.values.toList() }.forEach(::enable)

    /** Connects a player called [name] who has [permissions], and fires the join event. */
    fun join(name: String, vararg permissions: String): StubPlayer = onServerThread {
        val player = StubPlayer(name, permissions.toSet())
        players[name] = player
        log("[INFO] $name joined the game")
        callEvent(PlayerJoinEvent(player))
        player
    }

    /** Disconnects the player called [name] after firing the quit event. */
    fun quit(name: String) = onServerThread {
        val player = players[name] ?: return@onServerThread
        callEvent(PlayerQuitEvent(player))
        players.remove(name)
        log("[INFO] $name left the game")
    }

    /**
     * Disconnects everyone, disables every plugin in reverse load order, stops being Bukkit's
     * server and ends the server thread.
     */
    fun stop() {
        onServerThread {
            players.keys.toList().forEach(::quit)
            synchronized(plugins) { plugins.values.toList() }.asReversed().forEach(::disable)
            Bukkit.setServer(null)
        }
        mainExecutor.shutdown()
    }

    /** Shows [line] to everyone as a chat line of its own (a broadcast), and logs it. */
    fun broadcast(line: String) = onServerThread {
        chatLines += line
        log("[INFO] [Chat] $line")
        players.values.forEach { it.sendMessage(line) }
    }

    override fun getPluginManager(): PluginManager = this

    override fun getScheduler(): BukkitScheduler = this

    override fun isPrimaryThread(): Boolean = Thread.currentThread() === mainThread

    /** A task that throws is logged. */
    override fun runTask(plugin: Plugin, task: Runnable) {
        mainExecutor.execute {
            try {
                task.run()
            } catch (e: Exception) {
                log("[WARN] [${plugin.name}] A task generated an exception: $e")
            }
        }
    }

    override fun getPlayerExact(name: String): Player? = players.values.firstOrNull { it.name.equals(name, ignoreCase = true) }

    override fun getOnlinePlayers(): Collection<Player> = players.values.toList()

    override fun getPlugin(name: String): Plugin? = synchronized(plugins) { plugins[name] }

    override fun registerEvents(listener: Listener, plugin: Plugin) {
        handlerMethods(listener, EventHandler::class.java).forEach { handlers += Handler(plugin, listener, it) }
    }

    /**
     * A synchronous event off the server thread throws; a handler that throws is logged, the
     * others still run.
     */
    override fun callEvent(event: Event) {
        check(event.isAsynchronous || Bukkit.isPrimaryThread()) { "${event.javaClass.simpleName} may only be triggered synchronously." }
        for (handler in handlers) {
            if (!handler.method.parameterTypes[0].isInstance(event)) continue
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

        override fun hasPermission(permission: String): Boolean = permission in permissions || permission in defaultPermissions

        /** Fires the (synchronous) chat event; then the line is broadcast. */
        override fun chat(message: String) {
            val event = AsyncPlayerChatEvent(false, this, message)
            callEvent(event)
            broadcast(String.format(event.format, playerName, event.message))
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
