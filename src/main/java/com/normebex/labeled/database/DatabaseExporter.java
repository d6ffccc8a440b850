package com.normebex.labeled.database;

import android.os.Environment;
import android.util.Pair;

import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.model.Label;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a gzip-compressed binary snapshot of labels, flags, audio file names and audio-label
 * links. Rows refer to each other by position in the written lists, not by database id.
 */
public class DatabaseExporter
{
    public static void exportDatabase(LabeledContext context) throws IOException
    {
        LabelDatabase ldb = context.getDatabase();

        File file = new File(Environment.getExternalStorageDirectory(), "Labeled/DB_EXPORT_%s.labeled");
        file.getParentFile().mkdirs();
        // The file name is built with "%s" as a placeholder, filled with a yyyyMMddHHmmss
        // timestamp, e.g. DB_EXPORT_20240101120000.labeled. Any other '%' in the storage path
        // would be read by String.format too.
        String path = String.format(file.getAbsolutePath(), new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));

        DataOutputStream dos = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(path)));

        /*
         * Stream layout:
         * [4b] Version, [4b] Labels table version, [4b] Audiolabels table version
         */
        {
            int DB_VERSION = 1, TABLE_LABELS_VERSION = 1, TABLE_AUDIOLABELS_VERSION = 2;

            dos.writeInt(DB_VERSION);
            dos.writeInt(TABLE_LABELS_VERSION);
            dos.writeInt(TABLE_AUDIOLABELS_VERSION);
        }

        /*
         * Stream layout:
         * [4b] Label amount, ([UTF] Title, [4b] Color)[amount]
         */
        Map<Integer, Integer> labelIndexMap = new HashMap<>();
        {
            Label[] labels = context.getLabelStore().getLabels();

            dos.writeInt(labels.length);

            for (int i = 0; i < labels.length; i++)
            {
                Label label = labels[i];

                // Maps each database id to its position in this list, so later sections can refer
                // to a label by index.
                labelIndexMap.put(label.getId(), i);

                dos.writeUTF(label.getName());
                dos.writeInt(label.getColor());
            }
        }

        /*
         * Stream layout:
         * [4b] Readonly id amount, ([4b] Readonly label index)
         */
        {
            int[] labelIds = ldb.getReadOnlyLabelIds();

            // Only ids that resolve to an exported label are written, and the count says how many.
            dos.writeInt(countMapped(labelIds, labelIndexMap));

            for (int labelId : labelIds)
            {
                Integer labelIndex = labelIndexMap.get(labelId);
                if (labelIndex != null)
                {
                    dos.writeInt(labelIndex);
                }
            }
        }

        /*
         * Stream layout:
         * [4b] Labelable id amount, ([4b] Labelable label index)
         */
        {
            int[] labelIds = ldb.getLabelableIds();

            // Same as the read-only section.
            dos.writeInt(countMapped(labelIds, labelIndexMap));

            for (int labelId : labelIds)
            {
                Integer labelIndex = labelIndexMap.get(labelId);
                if (labelIndex != null)
                {
                    dos.writeInt(labelIndex);
                }
            }
        }

        /*
         * Stream layout:
         * [4b] Audio amount, ([UTF] file name)[amount]
         */
        Map<Integer, Integer> audioIndexMap = new HashMap<>();
        {
            // Audio entries are written as bare file names, and their positions become the audio
            // indices used in the link section.
            MediaStoreQuery content = context.getMediaStoreQuery();
            int[] audioIds = content.getAllSongIds(0);

            dos.writeInt(audioIds.length);

            for (int i = 0; i < audioIds.length; i++)
            {
                audioIndexMap.put(audioIds[i], i);

                File audioFile = new File(content.getSongPath(audioIds[i]));
                dos.writeUTF(audioFile.getName());
            }
        }

        /*
         * Stream layout:
         * [4b] Audiolabel amount, ([4b] Audio index, [4b] Label index)[amount]
         */
        {
            ArrayList<Pair<Integer, Integer>> pairs = ldb.getAudioLabelPairs();

            // Pairs whose audio or label is not in the export are skipped, and left out of the count.
            int count = 0;
            for (Pair<Integer, Integer> pair : pairs)
            {
                if (audioIndexMap.containsKey(pair.first) && labelIndexMap.containsKey(pair.second))
                {
                    count++;
                }
            }
            dos.writeInt(count);

            for (Pair<Integer, Integer> pair : pairs)
            {
                Integer audioIndex = audioIndexMap.get(pair.first);
                Integer labelIndex = labelIndexMap.get(pair.second);

                if (audioIndex != null && labelIndex != null)
                {
                    dos.writeInt(audioIndex);
                    dos.writeInt(labelIndex);
                }
            }
        }

        dos.flush();
        // Closing also closes the gzip and file streams. An IOException earlier leaves them open.
        dos.close();
    }

    /** Counts the ids that the map holds an index for. */
    private static int countMapped(int[] ids, Map<Integer, Integer> indexMap)
    {
        int count = 0;
        for (int id : ids)
        {
            if (indexMap.containsKey(id))
            {
                count++;
            }
        }
        return count;
    }
}
