/*
 * Stand-in for slib's logging API (not served by any registry): named loggers that hand on to SLF4J.
 */
package su.plo.slib.api.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class McLazyLogger(name: String) : Logger by LoggerFactory.getLogger(name)

object McLoggerFactory {
    @JvmStatic
    fun createLogger(name: String): McLazyLogger = McLazyLogger(name)
}
