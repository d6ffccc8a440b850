/*
 * Stand-in for the device's media store (content authority "media"), for the tests and the start
 * launcher only: it is compiled with the tests, never with the app. On a phone the system's
 * MediaProvider answers content://media/...; under Robolectric there is none, so this provider
 * answers the URIs the app uses (audio media, albums, artists, genres and their members, playlists
 * and their members, album art) from an in-memory SQLite database filled from a library file such
 * as stubs/media/library.json. Selections, selection arguments and sort orders are plain SQL over
 * tables and views with MediaStore's column names, so they apply as on a phone. The song files
 * named by the library are created under Robolectric's external storage folder.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Unlike the platform's media store, this provider drops inserts, changes or deletes only audio
 * media rows, and draws album covers itself instead of taking them from the songs.
 */
@SuppressWarnings("deprecation") // MediaColumns.DATA: the app reads file paths from it
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    public static final File DEFAULT_LIBRARY = new File("stubs/media/library.json");

    private static final String ID = MediaStore.Audio.Media._ID;
    private static final String DATA = MediaStore.Audio.Media.DATA;

    /** The audio table's columns besides _id, with their SQL types. */
    private static final String[][] AUDIO_COLUMNS = {
            {DATA, "TEXT"},
            {MediaStore.Audio.Media.DISPLAY_NAME, "TEXT"},
            {MediaStore.Audio.Media.SIZE, "INTEGER"},
            {MediaStore.Audio.Media.MIME_TYPE, "TEXT"},
            {MediaStore.Audio.Media.TITLE, "TEXT"},
            {MediaStore.Audio.Media.ARTIST, "TEXT"},
            {MediaStore.Audio.Media.ARTIST_ID, "INTEGER"},
            {MediaStore.Audio.Media.ALBUM, "TEXT"},
            {MediaStore.Audio.Media.ALBUM_ID, "INTEGER"},
            {MediaStore.Audio.Media.DURATION, "INTEGER"},
            {MediaStore.Audio.Media.DATE_ADDED, "INTEGER"},
            {MediaStore.Audio.Media.DATE_MODIFIED, "INTEGER"},
            {MediaStore.Audio.Media.IS_MUSIC, "INTEGER"},
            {MediaStore.Audio.Media.IS_RINGTONE, "INTEGER"},
            {MediaStore.Audio.Media.IS_ALARM, "INTEGER"},
            {MediaStore.Audio.Media.IS_NOTIFICATION, "INTEGER"},
            {MediaStore.Audio.Media.IS_PODCAST, "INTEGER"},
    };

    // URI kinds; the views they read are in VIEWS, index = kind.
    private static final int MEDIA = 0, ALBUMS = 1, ARTISTS = 2, GENRES = 3, PLAYLISTS = 4,
            GENRE_MEMBERS = 5, PLAYLIST_MEMBERS = 6, ALBUM_ART = 7;
    private static final String[] VIEWS = {"audio", "albums", "artists", "genres", "playlists",
            "genre_members", "playlist_members"};
    private static final int WITH_ID = 100;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String[] paths = {"media", "albums", "artists", "genres", "playlists"};
        for (int kind = 0; kind < paths.length; kind++) {
            MATCHER.addURI(AUTHORITY, "external/audio/" + paths[kind], kind);
            MATCHER.addURI(AUTHORITY, "external/audio/" + paths[kind] + "/#", kind + WITH_ID);
        }
        MATCHER.addURI(AUTHORITY, "external/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(AUTHORITY, "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI(AUTHORITY, "external/audio/albumart/#", ALBUM_ART);
    }

    /** The provider of the last install; its database is closed by the next install. */
    private static MediaStoreProvider current;

    private SQLiteDatabase db;

    // ---------------- entry points ----------------

    /**
     * Registers the provider for authority "media" in the running Robolectric environment and
     * loads the library file (a JSON array of songs; null gives an empty library). Song ids are the
     * row order of the file, from 1. Call it in each test (Robolectric forgets providers between
     * tests).
     */
    public static MediaStoreProvider install(File libraryJson) {
        MediaStoreProvider provider =
                Robolectric.buildContentProvider(MediaStoreProvider.class).create(AUTHORITY).get();
        if (current != null && current.db.isOpen()) {
            current.db.close();
        }
        current = provider;
        if (libraryJson != null) {
            try {
                String text = new String(Files.readAllBytes(libraryJson.toPath()), StandardCharsets.UTF_8);
                provider.load(new JSONArray(text));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot load media library " + libraryJson.getAbsolutePath(), e);
            }
        }
        return provider;
    }

    // ---------------- ContentProvider ----------------

    @Override
    public boolean onCreate() {
        // The database is in memory, so the library lasts only as long as this provider. The
        // platform's media store keeps its database on disk.
        db = SQLiteDatabase.create(null);
        StringBuilder audio = new StringBuilder("CREATE TABLE audio (" + ID + " INTEGER PRIMARY KEY");
        StringBuilder audioColumns = new StringBuilder();
        for (String[] column : AUDIO_COLUMNS) {
            audio.append(", ").append(column[0]).append(' ').append(column[1]);
            audioColumns.append(", audio.").append(column[0]);
        }
        db.execSQL(audio.append(')').toString());
        db.execSQL("CREATE TABLE genres (" + ID + " INTEGER PRIMARY KEY, "
                + MediaStore.Audio.Genres.NAME + " TEXT UNIQUE)");
        db.execSQL("CREATE TABLE audio_genres_map (" + ID + " INTEGER PRIMARY KEY, audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE playlists (" + ID + " INTEGER PRIMARY KEY, "
                + MediaStore.Audio.Playlists.NAME + " TEXT, " + DATA + " TEXT, "
                + MediaStore.Audio.Playlists.DATE_ADDED + " INTEGER, "
                + MediaStore.Audio.Playlists.DATE_MODIFIED + " INTEGER)");
        db.execSQL("CREATE TABLE audio_playlists_map (" + ID + " INTEGER PRIMARY KEY, audio_id INTEGER, "
                + "playlist_id INTEGER, play_order INTEGER)");
        // As on a phone, albums and artists are views over the music rows of the audio table.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS " + ID + ", album_id AS "
                + MediaStore.Audio.Albums.ALBUM_ID + ", album AS " + MediaStore.Audio.Albums.ALBUM
                + ", MIN(artist) AS " + MediaStore.Audio.Albums.ARTIST
                + ", MIN(artist_id) AS " + MediaStore.Audio.Albums.ARTIST_ID
                + ", COUNT(*) AS " + MediaStore.Audio.Albums.NUMBER_OF_SONGS
                + ", MIN(date_added) AS date_added"
                + " FROM audio WHERE is_music != 0 GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS " + ID + ", artist AS "
                + MediaStore.Audio.Artists.ARTIST
                + ", COUNT(DISTINCT album_id) AS " + MediaStore.Audio.Artists.NUMBER_OF_ALBUMS
                + ", COUNT(*) AS " + MediaStore.Audio.Artists.NUMBER_OF_TRACKS
                + " FROM audio WHERE is_music != 0 GROUP BY artist_id");
        // Members: the audio rows joined with the map; a genre member's _id is the audio id.
        db.execSQL("CREATE VIEW genre_members AS SELECT audio." + ID + " AS " + ID + audioColumns
                + ", m.audio_id AS " + MediaStore.Audio.Genres.Members.AUDIO_ID
                + ", m.genre_id AS " + MediaStore.Audio.Genres.Members.GENRE_ID
                + " FROM audio JOIN audio_genres_map m ON audio." + ID + " = m.audio_id");
        db.execSQL("CREATE VIEW playlist_members AS SELECT m." + ID + " AS " + ID + audioColumns
                + ", m.audio_id AS " + MediaStore.Audio.Playlists.Members.AUDIO_ID
                + ", m.playlist_id AS " + MediaStore.Audio.Playlists.Members.PLAYLIST_ID
                + ", m.play_order AS " + MediaStore.Audio.Playlists.Members.PLAY_ORDER
                + " FROM audio_playlists_map m JOIN audio ON audio." + ID + " = m.audio_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH || match == ALBUM_ART) {
            return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(VIEWS[match % WITH_ID]);
        if (match >= WITH_ID) {
            builder.appendWhere(ID + " = " + ContentUris.parseId(uri));
        } else if (match == GENRE_MEMBERS) {
            builder.appendWhere(MediaStore.Audio.Genres.Members.GENRE_ID + " = " + parentId(uri));
        } else if (match == PLAYLIST_MEMBERS) {
            builder.appendWhere(MediaStore.Audio.Playlists.Members.PLAYLIST_ID + " = " + parentId(uri));
        }
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == MEDIA) {
            return "vnd.android.cursor.dir/audio";
        } else if (match == MEDIA + WITH_ID) {
            try (Cursor c = db.rawQuery("SELECT mime_type FROM audio WHERE " + ID + " = " + ContentUris.parseId(uri), null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        } else if (match == ALBUM_ART) {
            return "image/png";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The platform's media store adds the row and returns its new URI. Here every insert,
        // including a new playlist or playlist member, is dropped and gives null.
        return null; // the app inserts nothing into the media store
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the audio media URIs can be updated here. An update on a playlist, playlist member,
        // genre or album URI changes nothing and returns 0, whereas the platform's media store
        // applies it.
        String where = audioWhere(uri, selection);
        if (where == null) {
            return 0;
        }
        int count = db.update("audio", values, where, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** Deletes audio rows, their genre and playlist membership, and their files (as a phone does). */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // As with update, only audio media URIs delete anything. Deleting a playlist, a genre or a
        // playlist member returns 0 and leaves every row in place, unlike on a phone.
        String where = audioWhere(uri, selection);
        if (where == null) {
            return 0;
        }
        List<Long> ids = new ArrayList<>();
        db.beginTransaction();
        try {
            try (Cursor c = db.query("audio", new String[]{ID, DATA}, where, selectionArgs, null, null, null)) {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                    new File(c.getString(1)).delete();
                }
            }
            for (Long id : ids) {
                String[] arg = {String.valueOf(id)};
                db.delete("audio_genres_map", "audio_id = ?", arg);
                db.delete("audio_playlists_map", "audio_id = ?", arg);
                db.delete("audio", ID + " = ?", arg);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (!ids.isEmpty()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ids.size();
    }

    /** Song files (playback, sharing) and album art (a generated solid-colour PNG per album). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        long id = match == MEDIA + WITH_ID || match == ALBUM_ART ? ContentUris.parseId(uri) : -1;
        File file = null;
        if (match == MEDIA + WITH_ID) {
            try (Cursor c = db.rawQuery("SELECT " + DATA + " FROM audio WHERE " + ID + " = " + id, null)) {
                if (c.moveToFirst()) {
                    file = new File(c.getString(0));
                }
            }
        } else if (match == ALBUM_ART) {
            // The platform's media store serves cover art taken from the songs. Here any album
            // that has a song gets a generated 64x64 single-colour PNG, cached under the app's
            // cache folder.
            file = albumArt(id);
        }
        if (file == null || !file.exists()) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    // ---------------- helpers ----------------

    /** The WHERE clause on the audio table for media URIs, or null for any other URI. */
    private static String audioWhere(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        String where;
        if (match == MEDIA) {
            where = selection;
        } else if (match == MEDIA + WITH_ID) {
            where = ID + " = " + ContentUris.parseId(uri)
                    + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
        } else {
            return null;
        }
        return where == null || where.isEmpty() ? "1" : where;
    }

    private static long parentId(Uri uri) {
        List<String> segments = uri.getPathSegments(); // external, audio, genres|playlists, <id>, members
        return Long.parseLong(segments.get(3));
    }

    /** The cover of an album that has songs: a PNG of one colour derived from the album id. */
    private File albumArt(long albumId) throws FileNotFoundException {
        try (Cursor c = db.rawQuery("SELECT 1 FROM audio WHERE album_id = " + albumId, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
        }
        File file = new File(getContext().getCacheDir(), "albumart/" + albumId + ".png");
        if (!file.exists()) {
            float hue = (albumId * 0.381966f) % 1f; // golden-ratio steps keep neighbours apart
            int rgb = java.awt.Color.HSBtoRGB(hue, 0.55f, 0.8f);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(solidPng(64, 64, rgb));
            } catch (IOException e) {
                throw new FileNotFoundException("Cannot write " + file + ": " + e);
            }
        }
        return file;
    }

    /** Fills the database from the library's JSON rows and creates the song files. */
    private void load(JSONArray songs) throws JSONException, IOException {
        File storage = Environment.getExternalStorageDirectory();
        Map<String, Long> albums = new LinkedHashMap<>();
        Map<String, Long> artists = new LinkedHashMap<>();
        Map<String, Long> genres = new LinkedHashMap<>();
        Map<String, Long> playlists = new LinkedHashMap<>();
        Map<String, List<String>> playlistFiles = new LinkedHashMap<>();
        Context context = getContext();
        db.beginTransaction();
        try {
            for (int i = 0; i < songs.length(); i++) {
                JSONObject song = songs.getJSONObject(i);
                long id = i + 1;
                File file = new File(storage, song.getString("path"));
                file.getParentFile().mkdirs();
                String name = file.getName();
                String artist = song.optString("artist", "");
                artist = artist.isEmpty() ? MediaStore.UNKNOWN_STRING : artist;
                String album = song.optString("album", "");
                album = album.isEmpty() ? MediaStore.UNKNOWN_STRING : album;
                String title = song.optString("title", "");
                if (title.isEmpty()) {
                    title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(("stand-in audio: " + title + "\n").getBytes(StandardCharsets.UTF_8));
                }
                long date = song.optLong("date", 0);
                long duration = song.optLong("duration", 0);

                ContentValues values = new ContentValues();
                values.put(ID, id);
                values.put(DATA, file.getAbsolutePath());
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Audio.Media.SIZE, file.length());
                values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType(name));
                values.put(MediaStore.Audio.Media.TITLE, title);
                values.put(MediaStore.Audio.Media.ARTIST, artist);
                values.put(MediaStore.Audio.Media.ARTIST_ID, idFor(artists, artist));
                values.put(MediaStore.Audio.Media.ALBUM, album);
                values.put(MediaStore.Audio.Media.ALBUM_ID, idFor(albums, album));
                values.put(MediaStore.Audio.Media.DURATION, duration);
                values.put(MediaStore.Audio.Media.DATE_ADDED, date);
                values.put(MediaStore.Audio.Media.DATE_MODIFIED, date);
                values.put(MediaStore.Audio.Media.IS_MUSIC, song.optBoolean("music", true) ? 1 : 0);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, song.optBoolean("ringtone", false) ? 1 : 0);
                values.put(MediaStore.Audio.Media.IS_ALARM, song.optBoolean("alarm", false) ? 1 : 0);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, song.optBoolean("notification", false) ? 1 : 0);
                values.put(MediaStore.Audio.Media.IS_PODCAST, song.optBoolean("podcast", false) ? 1 : 0);
                db.insertOrThrow("audio", null, values);

                String genre = song.optString("genre", "");
                if (!genre.isEmpty()) {
                    boolean added = !genres.containsKey(genre);
                    long genreId = idFor(genres, genre);
                    if (added) {
                        ContentValues g = new ContentValues();
                        g.put(ID, genreId);
                        g.put(MediaStore.Audio.Genres.NAME, genre);
                        db.insertOrThrow("genres", null, g);
                    }
                    ContentValues m = new ContentValues();
                    m.put("audio_id", id);
                    m.put("genre_id", genreId);
                    db.insertOrThrow("audio_genres_map", null, m);
                }

                String playlist = song.optString("playlist", "");
                if (!playlist.isEmpty()) {
                    boolean added = !playlists.containsKey(playlist);
                    long playlistId = idFor(playlists, playlist);
                    File playlistFile = new File(storage, "Playlists/" + playlist + ".m3u");
                    if (added) {
                        ContentValues p = new ContentValues();
                        p.put(ID, playlistId);
                        p.put(MediaStore.Audio.Playlists.NAME, playlist);
                        p.put(DATA, playlistFile.getAbsolutePath());
                        p.put(MediaStore.Audio.Playlists.DATE_ADDED, date);
                        p.put(MediaStore.Audio.Playlists.DATE_MODIFIED, date);
                        db.insertOrThrow("playlists", null, p);
                        playlistFiles.put(playlistFile.getAbsolutePath(), new ArrayList<String>());
                    }
                    List<String> entries = playlistFiles.get(playlistFile.getAbsolutePath());
                    entries.add(file.getAbsolutePath());
                    ContentValues m = new ContentValues();
                    m.put("audio_id", id);
                    m.put("playlist_id", playlistId);
                    m.put("play_order", entries.size());
                    db.insertOrThrow("audio_playlists_map", null, m);
                }

                // Under Robolectric the MediaPlayer plays a content URI only if it knows its length.
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
                        new ShadowMediaPlayer.MediaInfo((int) duration, 0));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        for (Map.Entry<String, List<String>> playlist : playlistFiles.entrySet()) {
            File file = new File(playlist.getKey());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), playlist.getValue(), StandardCharsets.UTF_8);
        }
        context.getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/external"), null);
    }

    /** Ids derived from names: the order of first appearance, from 1. */
    private static long idFor(Map<String, Long> ids, String name) {
        Long id = ids.get(name);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(name, id);
        }
        return id;
    }

    private static String mimeType(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "m4a": return "audio/mp4";
            case "flac": return "audio/flac";
            case "wav": return "audio/x-wav";
            default: return "audio/" + ext;
        }
    }

    /** A width x height PNG in one RGB colour (8-bit truecolour, no filter). */
    static byte[] solidPng(int width, int height, int rgb) throws IOException {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflate.write(row);
            }
        }
        byte[] header = {
                (byte) (width >>> 24), (byte) (width >>> 16), (byte) (width >>> 8), (byte) width,
                (byte) (height >>> 24), (byte) (height >>> 16), (byte) (height >>> 8), (byte) height,
                8, 2, 0, 0, 0};
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        int length = data.length;
        png.write(new byte[]{(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length});
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        long value = crc.getValue();
        png.write(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }
}
