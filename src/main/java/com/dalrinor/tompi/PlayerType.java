/*
 * An enum with the one constant STREAM.
 */
package com.dalrinor.tompi;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}
