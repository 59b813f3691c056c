/*
 * Plays Plasmo Voice's client for the addon and its host in one process: the one voice client, its
 * addon loader and event bus, and the host's side of it: opening and closing the voice connection to
 * the server stand-in, microphone frames, the switches that mute the microphone, and what was played
 * back through loopback sources.
 */
package stubs.plasmo

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientPacketListener
import stubs.bridge.PluginMessageLink
import su.plo.slib.mod.channel.ModClientChannelManager
import su.plo.voice.api.addon.AddonLoaderScope
import su.plo.voice.api.audio.codec.AudioEncoder
import su.plo.voice.api.client.ClientAudioCapture
import su.plo.voice.api.client.ClientConfig
import su.plo.voice.api.client.ClientSourceManager
import su.plo.voice.api.client.ConfigEntry
import su.plo.voice.api.client.LoopbackSource
import su.plo.voice.api.client.PlasmoVoiceClient
import su.plo.voice.api.client.ServerInfo
import su.plo.voice.api.client.event.audio.capture.AudioCaptureEvent
import su.plo.voice.api.client.event.audio.capture.AudioCaptureProcessedEvent
import su.plo.voice.api.client.event.audio.capture.ProcessedSamples
import su.plo.voice.api.client.event.socket.UdpClientClosedEvent
import su.plo.voice.api.client.event.socket.UdpClientConnectedEvent
import java.util.Optional
import java.util.concurrent.CopyOnWriteArrayList

object StubVoiceClient : PlasmoVoiceClient {
    override val eventBus: StubEventBus = StubEventBus()

    /** Where client addons are loaded, with this client injected. */
    val addonsLoader: StubAddonsLoader = StubAddonsLoader(this, AddonLoaderScope.CLIENT, eventBus)

    @Volatile
    private var server: ServerInfo? = null

    override val serverInfo: Optional<ServerInfo>
        get() = Optional.ofNullable(server)

    override val audioCapture: StubAudioCapture = StubAudioCapture()

    override val config: StubConfig = StubConfig()

    override val sourceManager: StubSourceManager = StubSourceManager()

    override fun createOpusEncoder(): AudioEncoder = OpusAudioEncoder()

    /**
     * Opens the voice connection of the player who joined the server stand-in: plugin messages
     * from the server now reach the client channel handlers, the server info carries the server's
     * voice encryption key, and the connected event fires.
     */
    fun connect() {
        val connection = checkNotNull(PluginMessageLink.voiceConnection) { "No player has joined the server" }
        PluginMessageLink.toClient = ModClientChannelManager.INSTANCE::receive
        ModClientChannelManager.INSTANCE.player = connection.playerName
        Minecraft.getInstance().connection = ClientPacketListener()
        server = ServerInfo(AesEncryption(connection.encryptionKey))
        eventBus.fire(UdpClientConnectedEvent())
    }

    /** Closes the voice connection and leaves the server. */
    fun disconnect() {
        server = null
        eventBus.fire(UdpClientClosedEvent())
        PluginMessageLink.toClient = null
        ModClientChannelManager.INSTANCE.player = null
        Minecraft.getInstance().connection = null
    }

    /**
     * Captures one 20 ms microphone frame of 960 mono samples; it is processed (and reaches the
     * processed-frame subscribers) when a subscriber asks to flush activations, as no activation
     * is on here.
     */
    fun capture(frame: ShortArray) {
        require(frame.size == FRAME_SIZE) { "A frame has $FRAME_SIZE samples, not ${frame.size}" }
        val event = AudioCaptureEvent()
        eventBus.fire(event)
        if (event.flushActivations) {
            eventBus.fire(AudioCaptureProcessedEvent(ProcessedSamples(frame.copyOf())))
        }
    }

    class StubAudioCapture : ClientAudioCapture {
        @Volatile
        override var isServerMuted: Boolean = false
    }

    class StubConfig : ClientConfig {
        override val voice: ClientConfig.Voice = object : ClientConfig.Voice {
            override val disabled = ConfigEntry(false)
            override val microphoneDisabled = ConfigEntry(false)
        }
    }

    /** Keeps every loopback source it created, and so what each was written. */
    class StubSourceManager : ClientSourceManager {
        val sources: MutableList<StubLoopbackSource> = CopyOnWriteArrayList()

        override fun createLoopbackSource(stereo: Boolean): StubLoopbackSource =
            StubLoopbackSource().also { sources += it }
    }

    class StubLoopbackSource : LoopbackSource {
        val written: MutableList<ShortArray> = CopyOnWriteArrayList()

        @Volatile
        var initialized = false
            private set

        @Volatile
        var closed = false
            private set

        override fun initialize(stereo: Boolean) {
            initialized = true
        }

        override fun write(samples: ShortArray) {
            check(initialized && !closed) { "The source is not open" }
            written += samples.copyOf()
        }

        override fun close() {
            closed = true
        }
    }
}
