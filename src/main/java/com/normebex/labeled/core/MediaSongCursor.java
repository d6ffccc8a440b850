/*
 * Runs a media store query for the device's music tracks in a chosen order and serves its rows as
 * audio items, each given label ids and an auto-labeling state read from the label database. The
 * cursor is the shared state: the constructor opens it and resolves column indexes once,
 * setSortOrder closes and replaces it, and getSong and getIds both move its position. A null
 * cursor, which a content resolver query can return, counts as an empty list.
 */
package com.normebex.labeled.core;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.model.AudioItem;

public class MediaSongCursor extends AbstractItemProvider<AudioItem> {
    private Cursor cursor;

    private int idColumn;
    private int titleColumn;
    private int durationColumn;
    private int artistColumn;
    private int albumColumn;
    private int albumIdColumn;

    private LabelDatabase database;

    /**
     * The sort order is passed to query as the sort mode, so it picks the ORDER BY clause.
     */
    public MediaSongCursor(Context context, int sortOrder, int searchMode) {
        super(context, sortOrder);

        // The label database comes from the application object, so the application must be
        // LabeledContext or this cast throws.
        database = ((LabeledContext)context.getApplicationContext()).getDatabase();
        cursor = query(sortOrder, searchMode);

        // retrieve columns
        if(cursor != null) {
            // Indexes are resolved only here; every requery uses the same projection, so they stay
            // valid for the replacement cursor.
            idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
            albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
        }
    }

    // maps the sort mode to an ORDER BY clause
    private String sortOrder(int sort) {
        String order;
        // Mode 1 and any unknown value fall to the default, title descending; for example sort 3
        // puts the newest additions first, and 6 shuffles on each query.
        switch(sort) {
            case 0:
                order = MediaStore.Audio.Media.TITLE + " ASC";
                break;
            case 2:
                order = MediaStore.Audio.Media.DATE_ADDED + " ASC";
                break;
            case 3:
                order = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                break;
            case 4:
                order = MediaStore.Audio.Media.DURATION + " ASC";
                break;
            case 5:
                order = MediaStore.Audio.Media.DURATION + " DESC";
                break;
            case 6:
                order = "RANDOM()";
                break;
            default:
                order = MediaStore.Audio.Media.TITLE + " DESC";
                break;
        }
        return order;
    }

    private Cursor query(int sort, int searchMode) {
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATE_ADDED
        };
        // Keeps only rows flagged as music, leaving out other audio on the device.
        String selection = MediaStore.Audio.Media.IS_MUSIC+" != 0";
        return getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                null,
                sortOrder(sort));
    }

    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public AudioItem getSong(int position) {
        AudioItem item = null;

            if(cursor != null) {
                item = new AudioItem();

                // Seeks to the requested row on each call, so an item follows the current sort
                // order; nothing is cached between calls.
                cursor.moveToPosition(position);
                item.setId(cursor.getInt(idColumn));
                item.setTitle(cursor.getString(titleColumn));
                item.setDuration(cursor.getInt(durationColumn));
                String tag = cursor.getString(artistColumn);
                // The media store's placeholder for an unknown artist or album becomes null, so
                // callers can test for absence.
                item.setArtist(MediaStore.UNKNOWN_STRING.equals(tag) ? null : tag);
                tag = cursor.getString(albumColumn);
                item.setAlbum(MediaStore.UNKNOWN_STRING.equals(tag) ? null : tag);
                item.setAlbumId(cursor.getLong(albumIdColumn));

                // Two database lookups per item, keyed by the audio id just read from the row.
                item.setLabelIds(database.getLabelIdsForAudio(item.getId()));
                item.setAutoLabelingState(database.getAutoLabelingState(item.getId()));
            }

        return item;
    }

    /**
     * The old cursor is closed before requerying so it is not leaked.
     */
    @Override
    public void setSortOrder(int sortOrder, int searchMode) {
        if(cursor != null) {
            cursor.close();
        }
        cursor = query(sortOrder, searchMode);

        // Requerying must come first: the base class notifies its listener, and SelectionList
        // reacts by calling getIds on the new cursor.
        super.setSortOrder(sortOrder, searchMode);
    }

    // ---------------- ABSTRACT IMPLEMENTATIONS ----------------

    @Override
    public AudioItem getItem(int position) {
        return getSong(position);
    }

    @Override
    public int[] getIds() {
        int[] ret;
        if(cursor == null) {
            ret = new int[0];
        } else if(cursor.moveToFirst()) {
            int count = cursor.getCount();
            ret = new int[count];
            int i = 0;
            do {
                ret[i] = cursor.getInt(idColumn);
                i++;
            } while(cursor.moveToNext());
        } else {
            ret = new int[0];
        }
        return ret;
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }
}
