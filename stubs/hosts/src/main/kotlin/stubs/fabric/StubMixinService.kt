/*
 * Stand-in for the mixin service Fabric Loader gives sponge-mixin (not served by any registry): it
 * hands mixin the class bytes from the class path, loads classes through the system class loader
 * (the one class space the game and the mods share here) and keeps the transformer factory mixin
 * offers, for the agent to create the transformer. Global properties live in a map.
 */
package stubs.fabric

import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual
import org.spongepowered.asm.launch.platform.container.IContainerHandle
import org.spongepowered.asm.mixin.MixinEnvironment
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory
import org.spongepowered.asm.service.IClassBytecodeProvider
import org.spongepowered.asm.service.IClassProvider
import org.spongepowered.asm.service.IClassTracker
import org.spongepowered.asm.service.IGlobalPropertyService
import org.spongepowered.asm.service.IMixinAuditTrail
import org.spongepowered.asm.service.IMixinInternal
import org.spongepowered.asm.service.IPropertyKey
import org.spongepowered.asm.service.ITransformerProvider
import org.spongepowered.asm.service.MixinServiceAbstract
import java.io.InputStream
import java.net.URL

/** The mixin service: class bytes and classes come from the system class loader. */
class StubMixinService : MixinServiceAbstract(), IClassProvider, IClassBytecodeProvider {
    private val loader: ClassLoader = ClassLoader.getSystemClassLoader()

    override fun getName(): String = "Fabric stand-in"

    override fun isValid(): Boolean = true

    override fun getInitialPhase(): MixinEnvironment.Phase = MixinEnvironment.Phase.PREINIT

    /** Keeps the transformer factory so [MixinAgent] can create the transformer. */
    override fun offer(internal: IMixinInternal) {
        if (internal is IMixinTransformerFactory) factory = internal
        super.offer(internal)
    }

    override fun getClassProvider(): IClassProvider = this

    override fun getBytecodeProvider(): IClassBytecodeProvider = this

    override fun getTransformerProvider(): ITransformerProvider? = null

    override fun getClassTracker(): IClassTracker? = null

    override fun getAuditTrail(): IMixinAuditTrail? = null

    override fun getPlatformAgents(): Collection<String> = emptyList()

    override fun getPrimaryContainer(): IContainerHandle = ContainerHandleVirtual(name)

    override fun getResourceAsStream(name: String): InputStream? = loader.getResourceAsStream(name)

    override fun getClassPath(): Array<URL> = emptyArray()

    override fun findClass(name: String): Class<*> = Class.forName(name, true, loader)

    override fun findClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, loader)

    override fun findAgentClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, loader)

    override fun getClassNode(name: String): ClassNode = getClassNode(name, true)

    override fun getClassNode(name: String, runTransformers: Boolean): ClassNode = getClassNode(name, runTransformers, 0)

    /** Reads the class as it is on the class path (before any transformation). */
    override fun getClassNode(name: String, runTransformers: Boolean, readerFlags: Int): ClassNode {
        val bytes = loader.getResourceAsStream(name.replace('.', '/') + ".class")?.use { it.readBytes() }
            ?: throw ClassNotFoundException(name)
        return ClassNode().also { ClassReader(bytes).accept(it, readerFlags) }
    }

    companion object {
        /** The transformer factory mixin offered during its bootstrap. */
        @Volatile
        var factory: IMixinTransformerFactory? = null
    }
}

/** Mixin's global properties, in a map. */
class StubGlobalPropertyService : IGlobalPropertyService {
    private data class Key(val name: String) : IPropertyKey

    private val properties = HashMap<IPropertyKey, Any?>()

    override fun resolveKey(name: String): IPropertyKey = Key(name)

    @Suppress("UNCHECKED_CAST")
    override fun <T> getProperty(key: IPropertyKey): T? = properties[key] as T?

    override fun setProperty(key: IPropertyKey, value: Any?) {
        properties[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> getProperty(key: IPropertyKey, defaultValue: T): T = (properties[key] as T?) ?: defaultValue

    override fun getPropertyString(key: IPropertyKey, defaultValue: String): String =
        properties[key]?.toString() ?: defaultValue
}
