package com.garmezo.topsongsselenagomez;

/**
 * How the screens' audio is played; its ordinal is the PLAYER_TYPE extra of the service intents.
 */
public enum PlayerType {
    STREAM
}
