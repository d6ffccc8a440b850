/*
 * Stores labels, their links to audio ids, per-label marks and per-audio auto-labeling states in
 * one SQLite database with five tables. Each public method locks the helper, opens the database,
 * runs a private query or write helper with that handle and returns; the write methods close the
 * handle afterwards. A label's read-only and labelable marks are kept as bare rows in their own
 * tables, keyed by label id, and are folded into Label objects only when all labels are read. The
 * search method turns a text query into SQL over the audio-label table, and the media store query
 * then shapes the ids it returns.
 */
package com.normebex.labeled.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.normebex.labeled.R;
import com.normebex.labeled.model.Label;
import com.normebex.labeled.util.DisplayFormatter;
import com.normebex.labeled.util.IntArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One helper is shared through getInstance, and every public method synchronizes on it, so calls
 * made through that instance run one at a time.
 */
public class LabelDatabase extends SQLiteOpenHelper
{
    /**
     * Used to read the special search titles from resources and passed to the title sanitizer and
     * the media store query.
     */
    private Context context;

    /**
     * Created by the first getInstance call and kept for the life of the process; later context
     * arguments are ignored.
     */
    private static LabelDatabase instance;

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "labeled";

    private static final String LABELS_TABLE = "labels";
    private static final String KEY_LABELS_ID = "id";
    private static final String KEY_LABELS_TITLE = "title";
    private static final String KEY_LABELS_COLOR = "color";

    private static final String AUDIOLABEL_TABLE = "audiolabels";
    private static final String KEY_AUDIOLABEL_ID = "id";
    private static final String KEY_AUDIOLABEL_AUDIOID = "audioid";
    private static final String KEY_AUDIOLABEL_LABELID = "labelid";

    private static final String LABEL_READONLY_TABLE = "labelsreadonly";
    private static final String KEY_READONLY_LABELID = "labelid";
    private static final String KEY_READONLY_READONLY = "readonly";

    /**
     * The label ids stored here are the ones Label reports as unlabelable: insertAudioLabelGrid
     * refuses to link them to any audio.
     */
    private static final String LABELABLE_TABLE = "labelslableable";
    private static final String KEY_LABELABLE_LABELID = "labelid";
    private static final String KEY_LABELABLE_LABELABLE = "labelable";

    /**
     * One row per audio id; a missing row is read as state 0, and the column default is 2, the
     * state markAutoLabelingDone writes.
     */
    private static final String AUTOLABELING_TABLE = "autolabelingstates";
    private static final String KEY_AUTOLABELING_AUDIOID = "audioid";
    private static final String KEY_AUTOLABELING_STATE = "alstate";

    public LabelDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Wraps the application context rather than the caller's, so the shared helper does not hold
     * on to a shorter-lived context.
     */
    public synchronized static LabelDatabase getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new LabelDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads columns by position, so it depends on createLabelsTable's order of id, title, color.
     * Every label starts with both flags false and is then checked against the two mark tables.
     * For example, read-only ids [2] and labelable ids [5] make label 2 read-only and label 5
     * unlabelable.
     */
    private Label[] queryAllLabels(SQLiteDatabase db)
    {
        Label[] retLabels = new Label[0];

        final String selectQuery = "SELECT * FROM " + LABELS_TABLE;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // The array is sized from the row count, so the do-while fills it exactly once per
                // row.
                retLabels = new Label[cursor.getCount()];

                int i = 0;
                do
                {
                    Label label = new Label(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), false, false);
                    retLabels[i] = label;
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // With no labels there is nothing to flag, so the two mark tables are not queried.
        if (retLabels.length > 0)
        {
            int[] readOnlyLabelIds = queryReadOnlyLabelIds(db);
            int[] labelableIds = queryLabelableIds(db);

            for (Label label : retLabels)
            {
                for (int id : readOnlyLabelIds)
                {
                    if (id == label.getId())
                    {
                        label.setReadonly(true);
                        break;
                    }
                }
                for (int id : labelableIds)
                {
                    if (id == label.getId())
                    {
                        label.setUnlabelable(true);
                        break;
                    }
                }
            }
        }

        return retLabels;
    }

    public void addLabel(Label label)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getWritableDatabase();

            executeLabelInsert(label, db);

            db.close();
        }
    }

    public void updateLabel(Label label)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getWritableDatabase();

            executeLabelUpdate(label, db);

            db.close();
        }
    }

    public void deleteLabel(int labelId)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getWritableDatabase();

            deleteLabelRows(labelId, db);

            db.close();
        }
    }

    /**
     * The insert lets SQLite pick the row id, which is written back into the passed Label, so
     * callers see the new id on their own object. The mark rows must come after setId, as they are
     * keyed by that id.
     */
    private void executeLabelInsert(Label label, SQLiteDatabase db)
    {
        SQLiteStatement insert = db.compileStatement("INSERT INTO " + LABELS_TABLE + " (" + KEY_LABELS_TITLE + ", " + KEY_LABELS_COLOR + ") VALUES (?, ?);");
        insert.bindString(1, DisplayFormatter.sanitizeTitle(getContext(), label.getName()));
        insert.bindLong(2, label.getColor());

        long id = insert.executeInsert();
        // The 64-bit row id is narrowed to int, which is the type every other method here uses for
        // label ids.
        int labelId = (int) id;
        label.setId(labelId);

        insert.close();

        //If a label is readonly insert a mark for it into the correct database table
        if (label.isReadonly())
        {
            insertReadOnlyRow(label.getId(), db);
        }
        if (label.isUnlabelable())
        {
            insertLabelableRow(label.getId(), db);
        }
    }

    /**
     * Only adds a labelable mark when the flag is set; a cleared flag or the read-only flag is not
     * written by this method, so existing mark rows stay as they were.
     */
    private void executeLabelUpdate(Label label, SQLiteDatabase db)
    {
        SQLiteStatement update = db.compileStatement("UPDATE " + LABELS_TABLE + " SET " + KEY_LABELS_TITLE + "=?, " + KEY_LABELS_COLOR + "=? WHERE " + KEY_LABELS_ID + "=?;");
        update.bindString(1, DisplayFormatter.sanitizeTitle(getContext(), label.getName()));
        update.bindLong(2, label.getColor());
        update.bindLong(3, label.getId());

        update.executeUpdateDelete();
        update.close();

        if (label.isUnlabelable())
        {
            insertLabelableRow(label.getId(), db);
        }
    }

    private void deleteLabelRows(int labelId, SQLiteDatabase db)
    {
        db.delete(LABELS_TABLE, KEY_LABELS_ID + " = ?", new String[]{String.valueOf(labelId)});
        // Removes the label's audio links and its read-only and labelable marks as well, so a
        // label that later gets the same row id starts without them.
        db.delete(AUDIOLABEL_TABLE, KEY_AUDIOLABEL_LABELID + " = ? ", new String[]{String.valueOf(labelId)});
        db.delete(LABEL_READONLY_TABLE, KEY_READONLY_LABELID + " = ?", new String[]{String.valueOf(labelId)});
        db.delete(LABELABLE_TABLE, KEY_LABELABLE_LABELID + " = ?", new String[]{String.valueOf(labelId)});
    }

    /**
     * Each pair holds the audio id first and the label id second; DatabaseExporter relies on that
     * order when it maps pairs to indexes.
     */
    private ArrayList<Pair<Integer, Integer>> queryAudioLabelPairs(SQLiteDatabase db)
    {
        ArrayList<Pair<Integer, Integer>> retSet = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT " + KEY_AUDIOLABEL_AUDIOID + ", " + KEY_AUDIOLABEL_LABELID + " FROM " + AUDIOLABEL_TABLE, null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    int audioId = cursor.getInt(0);
                    int labelId = cursor.getInt(1);

                    Pair<Integer, Integer> pair = new Pair<>(audioId, labelId);

                    retSet.add(pair);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return retSet;
    }

    public void addLabelToAudio(int labelId, int audioId)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getWritableDatabase();

            insertAudioLabel(labelId, audioId, db);

            db.close();
        }
    }

    public void addLabelToAudios(int labelId, int[] audioIds)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getWritableDatabase();

            insertAudioLabels(labelId, audioIds, db);

            db.close();
        }
    }

    /**
     * Returns null, not an empty array, when nothing matches; see querySearchAudioIds for the
     * query grammar.
     */
    public int[] searchAudioIds(String searchQuery, int sort)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getReadableDatabase();

            return querySearchAudioIds(searchQuery, sort, db);
        }
    }

    public void removeAudioLabels(int audioId)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getWritableDatabase();

            deleteAudioLabelRows(audioId, db);

            db.close();
        }
    }

    public void removeLabelFromAudios(int labelId, int[] audioIds)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getWritableDatabase();

            removeAudioLabels(labelId, audioIds, db);

            db.close();
        }
    }

    public Label[] getAllLabels()
    {
        synchronized (this)
        {
            SQLiteDatabase db = getReadableDatabase();

            return queryAllLabels(db);
        }
    }

    /**
     * Both single-item forms funnel into insertAudioLabelGrid, so the duplicate and labelable
     * checks apply to every insert path.
     */
    private void insertAudioLabel(int labelId, int audioId, SQLiteDatabase db)
    {
        insertAudioLabels(labelId, new int[]{audioId}, db);
    }

    private void insertAudioLabels(int labelId, int[] audioIds, SQLiteDatabase db)
    {
        insertAudioLabelGrid(new int[]{labelId}, audioIds, db);
    }

    private void deleteAudioLabelRows(int audioId, SQLiteDatabase db)
    {
        db.delete(AUDIOLABEL_TABLE, KEY_AUDIOLABEL_AUDIOID + " = ?", new String[]{String.valueOf(audioId)});
    }

    private void removeAudioLabels(int labelId, int[] audioIds, SQLiteDatabase db)
    {
        deleteAudioLabelGrid(new int[]{labelId}, audioIds, db);
    }

    /**
     * All deletes run in one transaction, so either every label and audio pair is removed or, if a
     * statement throws, none are. Pairs that have no row simply delete nothing.
     */
    private void deleteAudioLabelGrid(int[] labelIds, int[]audioIds, SQLiteDatabase db)
    {
        try
        {
            db.beginTransaction();

            final String deleteString = "DELETE FROM " + AUDIOLABEL_TABLE + " WHERE " + KEY_AUDIOLABEL_AUDIOID + "=? AND " + KEY_AUDIOLABEL_LABELID + "=?;";

            SQLiteStatement delete = db.compileStatement(deleteString);

            for (int audioId : audioIds)
            {
                for (int labelId : labelIds)
                {
                    // The compiled statement is reused for every pair, so old bindings are cleared
                    // before the next pair is bound.
                    delete.clearBindings();

                    delete.bindLong(1, audioId);
                    delete.bindLong(2, labelId);

                    delete.executeUpdateDelete();
                }
            }

            delete.close();

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Label ids come back sorted ascending, and an audio id with no labels gives an empty array.
     */
    private int[] queryLabelIdsForAudio(int audioid, SQLiteDatabase db)
    {
        int[] retSet = new int[0];

        String selectQuery = " SELECT " + KEY_AUDIOLABEL_LABELID + " FROM " + AUDIOLABEL_TABLE + " WHERE " + KEY_AUDIOLABEL_AUDIOID + " = ?  ORDER BY " + KEY_AUDIOLABEL_LABELID + " ASC";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(audioid)});
        if (cursor != null)
        {
            retSet = readIds(cursor);
            cursor.close();
        }
        return retSet;
    }

    /**
     * Title matching ignores case, so "Rock" finds a label stored as "rock". When nothing matches
     * the result is -1, which the search code treats as an unknown token.
     */
    private int queryLabelIdByTitle(String title, SQLiteDatabase db)
    {
        int labelId = -1;
        Cursor cursor = db.query(LABELS_TABLE,
                new String[]{KEY_LABELS_ID},
                KEY_LABELS_TITLE + "=?" + " COLLATE NOCASE",
                new String[]{title},
                null,
                null,
                null,
                null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                labelId = cursor.getInt(0);
            }
            cursor.close();
        }

        return labelId;
    }

    /**
     * Grammar: commas separate alternative groups whose results are added together; within a
     * group, space-separated words are label titles that must all be present, and a leading '!'
     * names a label that must be absent. Since tokens are split on spaces and commas, only titles
     * without them can be matched here. Two reserved titles read from resources return special
     * sets instead.
     */
    private int[] querySearchAudioIds(String searchQuery, int sort, SQLiteDatabase db)
    {
        searchQuery = searchQuery.trim();
        if (searchQuery.isEmpty())
        {
            return null;
        }

        // The comparison runs on the whole trimmed query, so the reserved title only applies when
        // it is typed alone.
        if (searchQuery.equalsIgnoreCase(context.getString(R.string.label_title_untagged))) // Exception for unlabeled audios
        {
            // Use the entire list of audio ids
            int[] audioIds = MediaStoreQuery.getInstance(context).getAllSongIds(sort);

            // Receive a list of unique audio ids contained in the audio label table
            int[] labeledAudioIds = new int[0];
            // GROUP BY gives each labeled audio id once, whatever number of labels it has.
            Cursor cursor = db.rawQuery("SELECT " + KEY_AUDIOLABEL_AUDIOID + " FROM " + AUDIOLABEL_TABLE + " GROUP BY " + KEY_AUDIOLABEL_AUDIOID, null);
            if (cursor != null)
            {
                labeledAudioIds = readIds(cursor);
                cursor.close();
            }

            int[] unlabeledAudioIds = IntArrayUtils.exclude(audioIds, labeledAudioIds);
            // An empty result is turned into null to match the other no-result returns of this
            // method.
            if (unlabeledAudioIds.length == 0)
            {
                unlabeledAudioIds = null;
            }

            return unlabeledAudioIds;
        }
        else if (searchQuery.equalsIgnoreCase(context.getString(R.string.label_title_awaiting))) // Exception for audios being autolabeled
        {
            // Audio ids still being auto-labeled are returned as they are, without the sort
            // argument being applied.
            int[] autoLabeledIds = queryAutoLabelingAudioIds(db);
            if (autoLabeledIds.length == 0)
            {
                autoLabeledIds = null;
            }
            return autoLabeledIds;
        }

        // Split by commas
        List<String> commaTokens = new ArrayList<>();
        if (searchQuery.contains(","))
        {
            commaTokens.addAll(Arrays.asList(searchQuery.split(",")));
        }
        else
        {
            commaTokens.add(searchQuery);
        }

        ArrayList<Integer> ids = new ArrayList<>();

        // Query database for each comma token
        for (String commaToken : commaTokens)
        {
            // Split each comma token into its words
            List<String> spaceTokens = new ArrayList<>();
            if (commaToken.contains(" "))
            {
                // Repeated spaces give empty pieces, which the trim and isEmpty check below skip.
                spaceTokens.addAll(Arrays.asList(commaToken.split(" ")));
            }
            else
            {
                spaceTokens.add(commaToken);
            }

            List<Integer> excludedLabelIds = new ArrayList<>();
            List<Integer> includedLabelIds = new ArrayList<>();

            for (String spaceToken : spaceTokens)
            {
                spaceToken = spaceToken.trim();
                if (spaceToken.isEmpty())
                    continue;

                if (spaceToken.charAt(0) == '!') // Exclude token
                {
                    // The '!' is cut off before the lookup; titles that match no label are dropped
                    // rather than failing the group.
                    int excludedLabelId = queryLabelIdByTitle(spaceToken.substring(1, spaceToken.length()), db);
                    if (excludedLabelId != -1)
                    {
                        excludedLabelIds.add(excludedLabelId);
                    }
                }
                else // Include token
                {
                    int includedLabelId = queryLabelIdByTitle(spaceToken, db);
                    // A label named twice is counted once, as the HAVING count below needs.
                    if (includedLabelId != -1 && !includedLabelIds.contains(includedLabelId))
                    {
                        includedLabelIds.add(includedLabelId);
                    }
                }
            }

            // A group whose every title is unknown adds nothing, rather than matching all audio.
            if (includedLabelIds.size() <= 0 && excludedLabelIds.size() <= 0)
            {
                continue;
            }

            //Create a comma list of all included Label ids
            String includedLabelIdList = "";
            for (int inclLabel : includedLabelIds)
            {
                includedLabelIdList = includedLabelIdList + Integer.toString(inclLabel) + ",";
            }
            //Cut the last comma
            if (!includedLabelIdList.isEmpty())
                includedLabelIdList = includedLabelIdList.substring(0, includedLabelIdList.length() - 1);

            //Create a comma list of all excluded Label ids
            String excludedLabelIdList = "";
            for (int exclLabel : excludedLabelIds)
            {
                excludedLabelIdList = excludedLabelIdList + Integer.toString(exclLabel) + ",";
            }
            //Cut the last comma
            if (!excludedLabelIdList.isEmpty())
                excludedLabelIdList = excludedLabelIdList.substring(0, excludedLabelIdList.length() - 1);

            String includeCondition = "";
            // The subquery keeps an audio id only if it has a row for each included label. With
            // included ids 3 and 7, an audio linked to both has a count of 2 and matches, while
            // one linked only to 3 has a count of 1 and is dropped. This depends on each audio and
            // label pair being stored once, which insertAudioLabelGrid ensures.
            if (!includedLabelIdList.isEmpty())
                includeCondition = KEY_AUDIOLABEL_AUDIOID + " IN (SELECT " + KEY_AUDIOLABEL_AUDIOID + " FROM " + AUDIOLABEL_TABLE + " WHERE " + KEY_AUDIOLABEL_LABELID + " IN (" + includedLabelIdList + ") GROUP BY " + KEY_AUDIOLABEL_AUDIOID + " HAVING COUNT (" + KEY_AUDIOLABEL_AUDIOID + ") = " + String.valueOf(includedLabelIds.size()) + ")";

            String excludeCondition = "";
            // Any audio that has a row for at least one excluded label is removed, so "!pop" alone
            // returns every labeled audio not linked to pop. Audio without any label rows never
            // appears, since every query reads from the audio-label table.
            if (!excludedLabelIdList.isEmpty())
                excludeCondition = KEY_AUDIOLABEL_AUDIOID + " NOT IN (SELECT " + KEY_AUDIOLABEL_AUDIOID + " FROM " + AUDIOLABEL_TABLE + " WHERE " + KEY_AUDIOLABEL_LABELID + " IN (" + excludedLabelIdList + ") GROUP BY " + KEY_AUDIOLABEL_AUDIOID + ")";

            String query = "";
            if (!includedLabelIdList.isEmpty() && !excludedLabelIdList.isEmpty())
                query = "SELECT " + KEY_AUDIOLABEL_AUDIOID + " FROM " + AUDIOLABEL_TABLE + " WHERE " + includeCondition + " AND " + excludeCondition;
            else if (includedLabelIdList.isEmpty())
                query = "SELECT " + KEY_AUDIOLABEL_AUDIOID + " FROM " + AUDIOLABEL_TABLE + " WHERE " + excludeCondition;
            else
                query = "SELECT " + KEY_AUDIOLABEL_AUDIOID + " FROM " + AUDIOLABEL_TABLE + " WHERE " + includeCondition;

            // Grouping returns each audio id once per group; an audio matched by two comma groups
            // is still added to the list twice.
            query = query + " GROUP BY " + KEY_AUDIOLABEL_AUDIOID;

            // Query audio ids for current comma token
            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null)
            {
                //Get the column string index once
                final int columnIndex = cursor.getColumnIndexOrThrow(KEY_AUDIOLABEL_AUDIOID);
                if (cursor.moveToFirst())
                {
                    do
                    {
                        ids.add(cursor.getInt(columnIndex));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        if (ids.size() == 0)
            return null;

        // Matches still in the auto-labeling table are left out of the result, whichever group
        // they came from.
        int[] autoLabeledIds = queryAutoLabelingAudioIds(db);

        // Exclude all audio ids being autolabeled from the matches
        int[] idGroup = IntArrayUtils.exclude(IntArrayUtils.toArray(ids), autoLabeledIds);
        // The id list is handed to the media store query together with the caller's sort value,
        // and its result is returned as is.
        return MediaStoreQuery.getInstance(context).filterSongIds(idGroup, sort);
    }

    /**
     * Every audio and label pair is tried inside one transaction. The duplicate check runs on the
     * same connection, so it sees rows added earlier in this loop; an audio id listed twice is
     * therefore inserted once.
     */
    private void insertAudioLabelGrid(int[] labelIds, int[] audioids, SQLiteDatabase db)
    {
        try
        {
            db.beginTransaction();

            String insertString = "INSERT INTO " + AUDIOLABEL_TABLE + " (" + KEY_AUDIOLABEL_AUDIOID + ", " + KEY_AUDIOLABEL_LABELID + ") VALUES (?, ?);";

            SQLiteStatement insert = db.compileStatement(insertString);

            for (int audioId : audioids)
            {
                for (int labelId : labelIds)
                {
                    //Don't add duplicate audioid-labelid pairs and don't add pairs for labels marked in the labelable table
                    if (!hasAudioLabel(audioId, labelId, db) && !isLabelable(labelId, db))
                    {
                        insert.clearBindings();

                        insert.bindLong(1, audioId);
                        insert.bindLong(2, labelId);

                        insert.executeInsert();
                    }
                }
            }

            insert.close();

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * The ids are numbers joined into the SQL text; any matching row makes the result true.
     */
    private boolean hasAudioLabel(int audioId, int labelId, SQLiteDatabase db)
    {
        boolean audioIdHasLabelId = false;

        String selectQuery = "SELECT * FROM " + AUDIOLABEL_TABLE + " WHERE " + KEY_AUDIOLABEL_AUDIOID + " = " + String.valueOf(audioId) + " AND " +
                KEY_AUDIOLABEL_LABELID + " = " + String.valueOf(labelId);

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
                audioIdHasLabelId = true;
            cursor.close();
        }
        return audioIdHasLabelId;
    }

    /**
     * The label is marked when a row exists; the labelable column itself is not consulted.
     */
    private boolean isLabelable(int labelId, SQLiteDatabase db)
    {
        boolean labelIsLableable = false;

        String selectQuery = "SELECT * FROM " + LABELABLE_TABLE + " WHERE " + KEY_LABELABLE_LABELID + " = " + String.valueOf(labelId);

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
                labelIsLableable = true;
            cursor.close();
        }
        return labelIsLableable;
    }

    private boolean isReadOnly(int labelId, SQLiteDatabase db)
    {
        boolean labelIsReadOnly = false;

        String selectQuery = "SELECT * FROM " + LABEL_READONLY_TABLE + " WHERE " + KEY_READONLY_LABELID + " = " + String.valueOf(labelId);

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
                labelIsReadOnly = true;
            cursor.close();
        }
        return labelIsReadOnly;
    }

    /**
     * Returns 0 when the audio id has no row, which setAutoLabelingStates uses to tell new ids
     * from known ones.
     */
    private int queryAutoLabelingState(int audioid, SQLiteDatabase db)
    {
        int alState = 0;

        String selectQuery = "SELECT * FROM " + AUTOLABELING_TABLE + " WHERE " + KEY_AUTOLABELING_AUDIOID + " = " + String.valueOf(audioid);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // The state column is looked up by name, so it does not depend on the position
                // SELECT * gives it.
                int columnIndex = cursor.getColumnIndex(KEY_AUTOLABELING_STATE);
                alState = cursor.getInt(columnIndex);
            }
            cursor.close();
        }

        return alState;
    }

    public int getLabelIdByTitle(String title)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getReadableDatabase();

            return queryLabelIdByTitle(title, db);
        }
    }

    public int getAutoLabelingState(int audioId)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getReadableDatabase();

            return queryAutoLabelingState(audioId, db);
        }
    }

    public void setAutoLabelingState(int audioId, int state)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getWritableDatabase();

            writeAutoLabelingState(audioId, state, db);

            db.close();
        }
    }

    /**
     * Unlike the search path, the ids come back unsorted and an empty table gives an empty array,
     * not null.
     */
    public int[] getAutoLabelingAudioIds()
    {
        synchronized (this)
        {
            SQLiteDatabase db = getReadableDatabase();

            return queryAutoLabelingAudioIds(db);
        }
    }

    public ArrayList<Pair<Integer, Integer>> getAudioLabelPairs()
    {
        synchronized (this)
        {
            SQLiteDatabase db = getReadableDatabase();

            return queryAudioLabelPairs(db);
        }
    }

    public int[] getLabelIdsForAudio(int audioId)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getReadableDatabase();

            return queryLabelIdsForAudio(audioId, db);
        }
    }

    public void clearAutoLabelingStates()
    {
        synchronized (this)
        {
            SQLiteDatabase db = getWritableDatabase();

            deleteAutoLabelingStates(db);

            db.close();
        }
    }

    public int[] getReadOnlyLabelIds()
    {
        synchronized (this)
        {
            SQLiteDatabase db = getReadableDatabase();

            return queryReadOnlyLabelIds(db);
        }
    }

    public int[] getLabelableIds()
    {
        synchronized (this)
        {
            SQLiteDatabase db = getReadableDatabase();

            return queryLabelableIds(db);
        }
    }

    public void markAutoLabeled(int[] songIds)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getWritableDatabase();

            markAutoLabelingDone(songIds, db);

            db.close();
        }
    }

    private void markAutoLabelingDone(int[] songIds, SQLiteDatabase db)
    {
        setAutoLabelingStates(songIds, 2, db);
    }

    public void markLabelable(int labelId)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getWritableDatabase();

            insertLabelableRow(labelId, db);

            db.close();
        }
    }

    public void markReadOnly(int labelId)
    {
        synchronized (this)
        {
            SQLiteDatabase db = getWritableDatabase();

            insertReadOnlyRow(labelId, db);

            db.close();
        }
    }

    /**
     * The label id is the table's primary key, so a second insert would fail. The existence check
     * skips it, which makes marking an already marked label do nothing.
     */
    private void insertLabelableRow(int labelId, SQLiteDatabase db)
    {
        if (!isLabelable(labelId, db))
        {
            try
            {
                db.beginTransaction();

                SQLiteStatement insert = db.compileStatement("INSERT INTO " + LABELABLE_TABLE + " (" + KEY_LABELABLE_LABELID + ") VALUES (?);");

                insert.clearBindings();
                insert.bindLong(1, labelId);
                insert.executeInsert();

                insert.close();

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Same pattern as insertLabelableRow: only the row's presence counts, and the readonly column
     * is left empty.
     */
    private void insertReadOnlyRow(int labelId, SQLiteDatabase db)
    {
        if (!isReadOnly(labelId, db))
        {
            try
            {
                db.beginTransaction();

                String insertString = "INSERT INTO " + LABEL_READONLY_TABLE + " (" + KEY_READONLY_LABELID + ") VALUES (?);";
                SQLiteStatement insert = db.compileStatement(insertString);
                insert.clearBindings();
                insert.bindLong(1, labelId);
                insert.executeInsert();
                insert.close();

                db.setTransactionSuccessful();
            } finally
            {
                db.endTransaction();
            }
        }
    }

    private int[] queryReadOnlyLabelIds(SQLiteDatabase db)
    {
        int[] retSet = new int[0];

        String selectQuery = "SELECT " + KEY_READONLY_LABELID + " FROM " + LABEL_READONLY_TABLE;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
        {
            retSet = readIds(cursor);
            cursor.close();
        }

        return retSet;
    }

    private int[] queryLabelableIds(SQLiteDatabase db)
    {
        int[] retSet = new int[0];

        String selectQuery = "SELECT " + KEY_LABELABLE_LABELID + " FROM " + LABELABLE_TABLE;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
        {
            retSet = readIds(cursor);
            cursor.close();
        }

        return retSet;
    }

    /**
     * Reads column 0 of every row into an array sized by the row count, and returns an empty array
     * when there are no rows. The caller closes the cursor.
     */
    private int[] readIds(Cursor cursor)
    {
        int[] retSet = new int[0];

        if (cursor.moveToFirst())
        {
            retSet = new int[cursor.getCount()];

            int i = 0;
            do
            {
                retSet[i] = cursor.getInt(0);
                i++;
            } while (cursor.moveToNext());
        }
        return retSet;
    }

    private void deleteAutoLabelingStates(SQLiteDatabase db)
    {
        // A null where clause deletes every row, so every audio id goes back to state 0.
        db.delete(AUTOLABELING_TABLE, null, null);
    }

    private int[] queryAutoLabelingAudioIds(SQLiteDatabase db)
    {
        int[] retSet = new int[0];

        String selectQuery = "SELECT " + KEY_AUTOLABELING_AUDIOID + " FROM " + AUTOLABELING_TABLE;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null)
        {
            retSet = readIds(cursor);
            cursor.close();
        }

        return retSet;
    }

    /**
     * Called by SQLiteOpenHelper only when the database file does not yet exist, creating all five
     * tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        synchronized (this)
        {
            createLabelsTable(db);
            createAudioLabelsTable(db);
            createAutoLabelingTable(db);
            createReadOnlyTable(db);
            createLabelableTable(db);
        }
    }

    /**
     * SQLiteOpenHelper calls this only when the stored version is lower than DATABASE_VERSION; it
     * changes nothing, so tables keep the layout onCreate gave them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    private void createLabelsTable(SQLiteDatabase db)
    {
        String CREATE_LABELS_TABLE = "CREATE TABLE " + LABELS_TABLE + "("
                + KEY_LABELS_ID + " INTEGER PRIMARY KEY,"
                + KEY_LABELS_TITLE + " TEXT,"
                + KEY_LABELS_COLOR + " INTEGER"
                + ")";
        db.execSQL(CREATE_LABELS_TABLE);
    }

    private void createAudioLabelsTable(SQLiteDatabase db)
    {
        // The audio and label columns carry no uniqueness constraint; uniqueness of pairs comes
        // from the check in insertAudioLabelGrid.
        String create = "CREATE TABLE " + AUDIOLABEL_TABLE + "("
                + KEY_AUDIOLABEL_ID + " INTEGER PRIMARY KEY,"
                + KEY_AUDIOLABEL_AUDIOID + " INTEGER,"
                + KEY_AUDIOLABEL_LABELID + " INTEGER)";
        db.execSQL(create);
    }

    private void createReadOnlyTable(SQLiteDatabase db)
    {
        String create = "CREATE TABLE " + LABEL_READONLY_TABLE + "("
                + KEY_READONLY_LABELID + " INTEGER PRIMARY KEY,"
                + KEY_READONLY_READONLY + " BOOLEAN)";
        db.execSQL(create);
    }

    private void createLabelableTable(SQLiteDatabase db)
    {
        String create = "CREATE TABLE " + LABELABLE_TABLE + "("
                + KEY_LABELABLE_LABELID + " INTEGER PRIMARY KEY,"
                + KEY_LABELABLE_LABELABLE + " BOOLEAN)";
        db.execSQL(create);
    }

    private void createAutoLabelingTable(SQLiteDatabase db)
    {
        String create = "CREATE TABLE " + AUTOLABELING_TABLE + "("
                + KEY_AUTOLABELING_AUDIOID + " INTEGER PRIMARY KEY,"
                + KEY_AUTOLABELING_STATE + " INTEGER DEFAULT " + String.valueOf(2) + ")";
        db.execSQL(create);
    }

    /**
     * State 0 means no row, so it is stored by deleting rows; no row ever holds a 0. Other states
     * are split into inserts and updates. For example, ids [4, 9] with state 2, where 4 holds
     * state 1 and 9 has no row, insert 9 with 2 and update 4 to 2.
     */
    private void setAutoLabelingStates(int[] audioIds, int state, SQLiteDatabase db)
    {
        if (state == 0)
        {
            try
            {
                db.beginTransaction();

                final String deleteString = "DELETE FROM " + AUTOLABELING_TABLE + " WHERE " + KEY_AUTOLABELING_AUDIOID + "=?";
                SQLiteStatement delete = db.compileStatement(deleteString);
                for (int audioId : audioIds)
                {
                    delete.clearBindings();
                    delete.bindLong(1, audioId);
                    delete.executeUpdateDelete();
                }
                delete.close();

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        else
        {
            ArrayList<Integer> containedIds = new ArrayList<>();
            ArrayList<Integer> nonContainedIds = new ArrayList<>();

            //Separate audio ids already in the autolabeling table from non-contained
            for (int audioId : audioIds)
            {
                // Each id's current state is read before the insert transaction starts, so the
                // split reflects the table as it stood at the start of this call.
                int alState = queryAutoLabelingState(audioId, db);
                if (alState == 0)
                {
                    nonContainedIds.add(audioId);
                }
                else
                {
                    containedIds.add(audioId);
                }
            }

            try
            {
                db.beginTransaction();

                //Handle non-contained ids
                final String insertString = "INSERT INTO " + AUTOLABELING_TABLE + " (" + KEY_AUTOLABELING_AUDIOID + ", " + KEY_AUTOLABELING_STATE + ") VALUES (?, ?);";
                // Only ids with no row reach this insert, which keeps it clear of the audio id
                // primary key.
                final SQLiteStatement insert = db.compileStatement(insertString);
                for (int audioId : nonContainedIds)
                {
                    insert.clearBindings();
                    insert.bindLong(1, audioId);
                    insert.bindLong(2, state);
                    insert.executeInsert();
                }
                insert.close();

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }

            //Handle already contained ids
            final String updateString = "UPDATE " + AUTOLABELING_TABLE + " SET " + KEY_AUTOLABELING_STATE + "=? WHERE " + KEY_AUTOLABELING_AUDIOID + "=?;";
            // These updates run after the insert transaction has ended, each one as its own
            // statement.
            SQLiteStatement update = db.compileStatement(updateString);
            for (int audioId : containedIds)
            {
                update.clearBindings();
                update.bindLong(1, state);
                update.bindLong(2, audioId);
                update.executeUpdateDelete();
            }
            update.close();
        }
    }

    /**
     * A single-id wrapper, so setting one audio's state follows the same delete, insert or update
     * rules as the batch form.
     */
    private void writeAutoLabelingState(int audioId, int state, SQLiteDatabase db)
    {
        setAutoLabelingStates(new int[]{audioId}, state, db);
    }

    /**
     * Returned to executeLabelInsert and executeLabelUpdate, which pass it to the title sanitizer.
     */
    public Context getContext()
    {
        return context;
    }
}
