/*
 * Fixes the generic selection list to media store songs, so its ids are audio ids.
 */
package com.normebex.labeled.core;

import com.normebex.labeled.model.AudioItem;

public final class SongSelection extends SelectionList<AudioItem, MediaSongCursor> {
    public SongSelection(MediaSongCursor provider, SelectionChangeListener listener) {
        super(provider, listener);
    }
}
