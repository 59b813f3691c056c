/*
 * Stand-in for Plasmo Voice's client UDP events (not served by any registry): the voice connection
 * to the server was opened, or it was closed.
 */
package su.plo.voice.api.client.event.socket

class UdpClientConnectedEvent

class UdpClientClosedEvent
