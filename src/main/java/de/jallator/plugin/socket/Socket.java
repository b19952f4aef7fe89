/*
 * Empty abstract base type that lets SocketPlugin keep its sockets in one map.
 */
package de.jallator.plugin.socket;

public abstract class Socket {
}
