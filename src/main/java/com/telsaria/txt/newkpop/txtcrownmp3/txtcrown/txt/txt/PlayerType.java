/*
 * Names the only player type; preferences store it by name.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

/**
 * The PLAYER_TYPE extra carries the ordinal, so STREAM must stay first (0).
 */
public enum PlayerType {
    STREAM
}
