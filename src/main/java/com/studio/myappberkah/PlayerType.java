/*
 * A single-constant enum, so code that switches on the player type has one case.
 */
package com.studio.myappberkah;

/**
 * How podcast audio is played. Streaming is the one player there is.
 */
public enum PlayerType {
    STREAM
}
