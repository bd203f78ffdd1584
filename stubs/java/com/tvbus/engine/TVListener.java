/*
 * Stand-in for the P2P engine's event listener (see TVCore): the engine reports the local
 * address at which a started stream can be played.
 */
package com.tvbus.engine;

public interface TVListener {
    void onPrepared(String playUrl);
}
