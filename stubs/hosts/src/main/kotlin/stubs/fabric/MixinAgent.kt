/*
 * Stand-in for Fabric Loader's launch (not served by any registry), as a java agent so the game,
 * the mods and the tests share one class space: before any game class loads, it reads every
 * `fabric.mod.json` on the class path, boots the real sponge-mixin and MixinExtras with the mixin
 * configs the mods name, and then runs each class through the mixin transformer as it loads.
 */
package stubs.fabric

import com.llamalad7.mixinextras.MixinExtrasBootstrap
import org.spongepowered.asm.launch.MixinBootstrap
import org.spongepowered.asm.mixin.MixinEnvironment
import org.spongepowered.asm.mixin.Mixins
import org.spongepowered.asm.mixin.transformer.IMixinTransformer
import java.lang.instrument.ClassFileTransformer
import java.lang.instrument.Instrumentation
import java.security.ProtectionDomain

object MixinAgent {
    /** Packages never handed to mixin: the JDK, mixin itself and the libraries it runs on. */
    private val SKIPPED = listOf(
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "kotlin/", "kotlinx/", "org/objectweb/",
        "org/spongepowered/", "com/llamalad7/", "com/google/", "org/junit/", "org/apache/", "stubs/fabric/",
    )

    /** Set once the transformer is running; false when the JVM was started without the agent. */
    @Volatile
    var installed = false
        private set

    /** The agent's entry point: applies the mods' mixin configs to the classes loaded from now on. */
    @JvmStatic
    fun premain(args: String?, instrumentation: Instrumentation) {
        MixinBootstrap.init()
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT)
        FabricLoader.mods.flatMap { it.mixinConfigs }.forEach { Mixins.addConfiguration(it) }
        val transformer = checkNotNull(StubMixinService.factory) { "mixin offered no transformer" }.createTransformer()
        MixinExtrasBootstrap.init()
        val gotoPhase = MixinEnvironment::class.java.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase::class.java)
        gotoPhase.isAccessible = true
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT)
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT)
        instrumentation.addTransformer(MixinTransformer(transformer))
        installed = true
    }

    /** Runs classes through mixin; classes loaded while mixin works are left as they are. */
    private class MixinTransformer(private val transformer: IMixinTransformer) : ClassFileTransformer {
        private val busy = ThreadLocal.withInitial { false }

        override fun transform(
            loader: ClassLoader?,
            className: String?,
            classBeingRedefined: Class<*>?,
            protectionDomain: ProtectionDomain?,
            bytes: ByteArray,
        ): ByteArray? {
            if (loader == null || className == null || classBeingRedefined != null || busy.get()) return null
            if (SKIPPED.any(className::startsWith)) return null
            busy.set(true)
            try {
                val name = className.replace('/', '.')
                return transformer.transformClassBytes(name, name, bytes).takeUnless { it === bytes }
            } catch (e: Throwable) {
                // A class that fails to transform must not load half-done; the JVM would swallow it.
                System.err.println("[Fabric stand-in] mixin failed on $className: $e")
                e.printStackTrace()
                throw e
            } finally {
                busy.set(false)
            }
        }
    }
}
