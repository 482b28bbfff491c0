/*
 * Declares one no-argument callback, onGameKeyChanged, for implementers to receive key-change
 * notices.
 */
package com.github.welsadex.android.emu.snes.input;

public interface GameKeyListener {
   void onGameKeyChanged();
}
