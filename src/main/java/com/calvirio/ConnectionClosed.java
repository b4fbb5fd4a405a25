/*
 * An empty class whose instances carry no data beyond their type.
 */
package com.calvirio;

public class ConnectionClosed {
}
