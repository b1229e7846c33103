/*
 * STREAM is the only constant, so it is both the sole value and ordinal 0.
 */
package com.cyteRel;

/**
 * How a remote track is played; the PLAYER_TYPE extra carries its ordinal.
 */
enum PlayerType {
    STREAM
}
