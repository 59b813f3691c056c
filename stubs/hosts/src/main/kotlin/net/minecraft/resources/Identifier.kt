/*
 * Stand-in for Minecraft's resource identifier (not served by any registry): a namespace and a path.
 */
package net.minecraft.resources

data class Identifier(val namespace: String, val path: String) {
    override fun toString(): String = "$namespace:$path"

    companion object {
        @JvmStatic
        fun fromNamespaceAndPath(namespace: String, path: String): Identifier = Identifier(namespace, path)

        @JvmStatic
        fun withDefaultNamespace(path: String): Identifier = Identifier("minecraft", path)

        /** Parses `namespace:path`, or a bare path in the `minecraft` namespace. */
        @JvmStatic
        fun parse(id: String): Identifier =
            id.split(':', limit = 2).let { if (it.size == 2) Identifier(it[0], it[1]) else withDefaultNamespace(id) }
    }
}
