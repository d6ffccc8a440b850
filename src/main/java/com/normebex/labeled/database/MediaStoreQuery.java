/*
 * Queries the Android media store's external audio table for song ids, single songs, paths and
 * whether any music exists, and every query on that table requires IS_MUSIC != 0. getSortColumn
 * and getSortOrder turn a sort type from 0 to 6 into an ORDER BY clause, and the list queries
 * return ids as int arrays in cursor order. Songs are filled in with label ids and auto-labeling
 * state from LabelDatabase. Cursor work runs inside synchronized(this) blocks, so callers sharing
 * the instance from getInstance take turns on those blocks.
 */
package com.normebex.labeled.database;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.normebex.labeled.model.AudioItem;
import com.normebex.labeled.util.IntArrayUtils;

import java.util.ArrayList;

public class MediaStoreQuery {

    /**
     * Holds the application context when the instance comes from getInstance; every
     * ContentResolver call goes through it.
     */
    private Context context;
    /**
     * Supplies label ids and auto-labeling state for getSong.
     */
    private LabelDatabase database;
    private static MediaStoreQuery instance;

    public MediaStoreQuery(Context context) {
        this.context = context;
        database = LabelDatabase.getInstance(context);
    }

    /**
     * Creates the shared instance on first use. The method is synchronized so two first calls
     * can't create two instances, and later calls ignore their context argument.
     */
    public static synchronized MediaStoreQuery getInstance(Context context) {
        if (instance == null) {
            //hold the application context only
            instance = new MediaStoreQuery(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Sort types 2 and 3 sort by date added, 4 and 5 by duration, and 6 by RANDOM(), which
     * shuffles the rows whatever direction is appended. Types 0 and 1 and any unknown value sort
     * by title.
     */
    private String getSortColumn(int sortType) {
        String column;
        switch (sortType) {
            case 3: //date: new to old
            case 2: //date: old to new
                column = MediaStore.Audio.AudioColumns.DATE_ADDED;
                break;
            case 5: //length: long to short
            case 4: //length: short to long
                column = MediaStore.Audio.AudioColumns.DURATION;
                break;
            case 6:
                column = "RANDOM()";
                break;
            case 1: //z to a
            case 0: //a to z
            default:
                column = MediaStore.Audio.AudioColumns.TITLE;
                break;
        }
        return column;
    }

    /**
     * Returns " DESC" for sort types 1, 3 and 5 and " ASC" for all others. The result is appended
     * directly to the column, so sort type 3 gives "date_added DESC".
     */
    private String getSortOrder(int sortType) {
        boolean reverse;
        switch(sortType) {
            case 5: //length: long to short
            case 1: //z to a
            case 3: //date: new to old
                reverse = true;
                break;
            case 4: //length: short to long
            case 2: //date: old to new
            case 0: //a to z
            default:
                reverse = false;
                break;
        }
        return reverse ? " DESC" : " ASC";
    }

    /**
     * Returns the _ID of the first music row whose DATA column ends with path, or -1 when nothing
     * matches or the cursor is null. The leading % turns the match into a suffix test, so a
     * relative path such as Music/a.mp3 also matches a full storage path ending in it.
     */
    public int findIdByPath(String path) {
        // The LIKE pattern is "%<path>", with "\", "%" and "_" in the path escaped so they match
        // only themselves.
        String mediaPath = "%" + path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        String[] columns = new String[]{MediaStore.Audio.AudioColumns._ID};
        String selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 AND " +
                MediaStore.Audio.AudioColumns.DATA + " LIKE ? ESCAPE '\\'";

        int value = -1;
        synchronized (this) {
            Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns, selection, new String[]{mediaPath}, null);
            if(c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    value = c.getInt(0);
                }
                c.close();
            }
        }
        return value;
    }

    /**
     * Returns null when no music row has this id. Otherwise it returns an AudioItem holding the
     * row's title, duration, artist, album and album id, together with the label data that
     * LabelDatabase keeps for that id.
     */
    public AudioItem getSong(int id) {
        String selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 AND " +
                MediaStore.Audio.AudioColumns._ID + " = " + String.valueOf(id);
        String[] columns = new String[]{
                MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ALBUM_ID };

        AudioItem song = null;
        synchronized (this) {
            Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns, selection, null, null);
            if(c != null) {
                if(c.moveToFirst()) {
                    song = new AudioItem();
                    song.setId(id);
                    song.setTitle(c.getString(0));
                    song.setDuration(c.getInt(1));
                    String artist = c.getString(2);
                    // The media store's "<unknown>" placeholder is stored as null, for the artist
                    // here and for the album below.
                    song.setArtist("<unknown>".equals(artist) ? null : artist);
                    String album = c.getString(3);
                    song.setAlbum("<unknown>".equals(album) ? null : album);
                    song.setAlbumId(c.getLong(4));
                    song.setLabelIds(database.getLabelIdsForAudio(id));
                    song.setAutoLabelingState(database.getAutoLabelingState(id));
                }
                c.close();
            }
        }
        return song;
    }

    /**
     * Returns true when at least one music row exists, and a null cursor counts as none. Passing
     * null columns asks for every column, and only the row count is used.
     */
    public boolean hasMusic() {
        boolean found = false;
        synchronized (this) {
            Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
            if(c != null) {
                found = c.getCount() > 0;
                c.close();
            }
        }
        return found;
    }

    /**
     * The title is bound as %title%, so it matches anywhere within a song title. Any % or _ inside
     * title is not escaped and acts as a wildcard, and an empty title matches every non-null
     * title.
     */
    public int[] getSongIdsByTitle(String title, int sortType) {
        int[] ids = new int[0];
        String selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 AND (" + MediaStore.Audio.AudioColumns.TITLE +
                " LIKE ?)";
        String[] selectionArgs = new String[]{"%" + title + "%"};
        String[] columns = new String[]{MediaStore.Audio.AudioColumns._ID};

        synchronized (this) {
            Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns, selection, selectionArgs, getSortColumn(sortType) + getSortOrder(sortType));

            if(c != null) {
                if(c.moveToFirst()) {
                    int i = 0;
                    // The array is sized from the row count and filled in cursor order. It stays
                    // empty when there are no rows or the cursor is null.
                    ids = new int[c.getCount()];
                    do {
                        int id = c.getInt(0);
                        ids[i] = id;
                        i++;
                    } while(c.moveToNext());
                }
                c.close();
            }
        }
        return ids;
    }

    /**
     * Works in two steps. It first collects the ids of albums not named "<unknown>", limited to
     * albums with more than 3 songs when filterSmallAlbums is set. It then returns the music ids
     * whose album id is in that list, optionally narrowed by a substring match on the album name.
     */
    public int[] getAlbumSongIds(String match, int sortType, boolean filterSmallAlbums) {
        StringBuilder albumIdsString = new StringBuilder();
        String[] columns = new String[]{MediaStore.Audio.Albums._ID};
        String selection = "";
        if(filterSmallAlbums) {
            selection += MediaStore.Audio.Albums.NUMBER_OF_SONGS + " > 3 AND ";
        }
        selection += MediaStore.Audio.Albums.ALBUM + " != '<unknown>'";

        Cursor albums = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                columns, selection, null, null);
        synchronized (this) {
            if(albums != null) {
                if(albums.moveToFirst()) {
                    int i = 0;
                    do {
                        albumIdsString.append(String.valueOf(albums.getInt(0)));
                        // A separator follows every id except the last, so ids 4, 9 and 12 give
                        // "4, 9, 12".
                        if(i != albums.getCount() - 1) {
                            albumIdsString.append(", ");
                        }
                        i++;
                    } while(albums.moveToNext());
                }
                albums.close();
            }
        }

        int[] ids = new int[0];
        selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 AND " + MediaStore.Audio.AudioColumns.ALBUM_ID +
                " IN (" + albumIdsString + ")";
        String[] selectionArgs = null;
        // An empty match adds neither a filter nor arguments, so every song from the collected
        // albums comes back.
        if(!match.isEmpty()) {
            selection += " AND (" + MediaStore.Audio.AudioColumns.ALBUM + " LIKE ?)";
            selectionArgs = new String[]{"%" + match + "%"};
        }
        columns = new String[]{MediaStore.Audio.Media._ID};
        // Album name is the primary sort key and the sort type orders songs within each album.
        // Sort type 4, for example, gives "album, duration ASC".
        String sortOrder = MediaStore.Audio.AudioColumns.ALBUM + ", " +
                getSortColumn(sortType) + getSortOrder(sortType);

        synchronized (this) {
            Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns, selection, selectionArgs, sortOrder);

            if(c != null) {
                if(c.moveToFirst()) {
                    int i = 0;
                    ids = new int[c.getCount()];
                    do {
                        int id = c.getInt(0);
                        ids[i] = id;
                        i++;
                    } while(c.moveToNext());
                }
                c.close();
            }
        }
        return ids;
    }

    /**
     * Scans every music row in sortType order and keeps each id that IntArrayUtils.contains
     * reports in toFind. The output therefore follows the media-store sort, not the order of
     * toFind. Each row adds its id at most once, so duplicates in toFind don't repeat.
     */
    public int[] filterSongIds(int[] toFind, int sortType) {
        ArrayList<Integer> ids = new ArrayList<>();
        String selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0";
        String[] columns = new String[]{MediaStore.Audio.AudioColumns._ID};

        synchronized (this) {
            Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                    selection, null, getSortColumn(sortType) + getSortOrder(sortType));

            if(c != null) {
                if(c.moveToFirst()) {
                    int idColumn = c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID);
                    do {
                        int id = c.getInt(idColumn);
                        if(IntArrayUtils.contains(toFind, id)) {
                            ids.add(id);
                        }
                    } while(c.moveToNext());
                }
                c.close();
            }
        }

        return IntArrayUtils.toArray(ids);
    }

    /**
     * Returns every music id ordered by sortType, or an empty array when there are none or the
     * cursor is null.
     */
    public int[] getAllSongIds(int sortType) {
        int[] ids = new int[0];

        String selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0";
        String[] columns = new String[]{MediaStore.Audio.AudioColumns._ID};
        synchronized (this) {
            Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns, selection, null, getSortColumn(sortType) + getSortOrder(sortType));

            if(c != null) {
                if(c.moveToFirst()) {
                    int i = 0;
                    ids = new int[c.getCount()];
                    do {
                        int id = c.getInt(0);
                        ids[i] = id;
                        i++;
                    } while(c.moveToNext());
                }
                c.close();
            }
        }
        return ids;
    }

    /**
     * Uses the same two-step scheme as getAlbumSongIds, but on the artists table: it requires
     * NUMBER_OF_TRACKS > 3 when filterSmallArtists is set, matches on the artist name, and groups
     * the results by artist.
     */
    public int[] getArtistSongIds(String match, int sortType, boolean filterSmallArtists) {
        StringBuilder artistIdsString = new StringBuilder();
        String[] columns = new String[]{MediaStore.Audio.Artists._ID};
        String selection = "";
        if(filterSmallArtists) {
            selection += MediaStore.Audio.Artists.NUMBER_OF_TRACKS + " > 3 AND ";
        }
        selection += MediaStore.Audio.Artists.ARTIST + " != '<unknown>'";

        Cursor artists = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                columns, selection, null, null);
        synchronized (this) {
            if(artists != null) {
                if(artists.moveToFirst()) {
                    int i = 0;
                    do {
                        artistIdsString.append(String.valueOf(artists.getInt(0)));
                        if(i != artists.getCount() - 1) {
                            artistIdsString.append(", ");
                        }
                        i++;
                    } while(artists.moveToNext());
                }
                artists.close();
            }
        }

        int[] ids = new int[0];
        selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 AND " + MediaStore.Audio.AudioColumns.ARTIST_ID +
                " IN (" + artistIdsString + ")";
        String[] selectionArgs = null;
        if(!match.isEmpty()) {
            selection += " AND (" + MediaStore.Audio.AudioColumns.ARTIST + " LIKE ?)";
            selectionArgs = new String[]{"%" + match + "%"};
        }
        columns = new String[]{MediaStore.Audio.Media._ID};
        String sortOrder = MediaStore.Audio.AudioColumns.ARTIST + ", " +
                getSortColumn(sortType) + getSortOrder(sortType);

        synchronized (this) {
            Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns, selection, selectionArgs, sortOrder);

            if(c != null) {
                if(c.moveToFirst()) {
                    int i = 0;
                    ids = new int[c.getCount()];
                    do {
                        int id = c.getInt(0);
                        ids[i] = id;
                        i++;
                    } while(c.moveToNext());
                }
                c.close();
            }
        }
        return ids;
    }

    /**
     * The reverse of findIdByPath: returns the DATA path of the music row with this id, or null
     * when there is no such row or the cursor is null.
     */
    public String getSongPath(int id) {
        String selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 AND " +
                MediaStore.Audio.AudioColumns._ID + " = " + String.valueOf(id);
        String[] columns = new String[]{
                MediaStore.Audio.AudioColumns.DATA };

        String path = null;
        synchronized (this) {
            Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns, selection, null, null);
            if(c != null) {
                if(c.getCount() > 0) {
                    c.moveToFirst();
                    path = c.getString(0);
                }
                c.close();
            }
        }
        return path;
    }
}
