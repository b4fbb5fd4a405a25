/*
 * A generic interface with no members; its type parameter T is never used inside it.
 */
package com.calvirio;

public abstract interface TWSEvent<T> {
}
