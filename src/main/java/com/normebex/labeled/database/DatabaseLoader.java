/*
 * Restores labels and their links to audio files from a gzip-compressed binary stream read through
 * DataInputStream. A header of three ints comes first, and only the first one, the format version,
 * is checked: it must be 1. After that come sections in a fixed order: labels, read-only label
 * indices, labelable label indices, file paths, and pairs of file and label indices. Stream
 * positions are turned into runtime ids through two maps built along the way, so the sections have
 * to be read in exactly this order.
 */
package com.normebex.labeled.database;

import com.normebex.labeled.R;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.model.Label;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DatabaseLoader {
    /**
     * Looks the label up by title and returns its id. When getLabelIdByTitle reports -1, it builds
     * a new Label from title and color, adds it, and returns the id the label holds after
     * addLabel.
     */
    private static int resolveId(LabeledContext context, String title, int color) {
        LabelDatabase db = context.getDatabase();

        int resolveId = db.getLabelIdByTitle(title);

        if (resolveId == -1) {
            Label loadLabel = new Label(title, color, false, false);
            db.addLabel(loadLabel);
            resolveId = loadLabel.getId();
        }

        return resolveId;
    }

    public static void loadDatabase(LabeledContext context, String path) throws Exception {
        LabelDatabase db = context.getDatabase();

        DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(path)));

        int version = in.readInt();
        // The second and third header ints are read only to move past them.
        in.readInt();
        in.readInt();

        if (version != 1) {
            throw new Exception(context.getString(R.string.db_io_error_protocol_not_supported));
        }

        /* Labels */
        Map<Integer, Integer> labelIdMap; //loadId, realId
        int labelCount = in.readInt();
        labelIdMap = new HashMap<>(labelCount);
        int color = 0;
        for (int i = 0; i < labelCount; i++) {
            String title = in.readUTF();
            color = in.readInt();
            // A title already present reuses its existing id; color is only used when a new
            // label is created.
            int resolveId = resolveId(context, title, color);
            // Keys are positions in the stream's label list. For example, a later reference to
            // label index 2 resolves to whatever id the third title received here.
            labelIdMap.put(i, resolveId);
        }

        /* Readonly label indices */
        int readonlyCount = in.readInt();
        for (int i = 0; i < readonlyCount; i++) {
            int index = in.readInt();
            db.markReadOnly(labelIdMap.get(index));
        }

        /* Labelable label indices */
        int labelableCount = in.readInt();
        for (int i = 0; i < labelableCount; i++) {
            int index = in.readInt();
            db.markLabelable(labelIdMap.get(index));
        }

        /* File paths */
        int fileCount = in.readInt();
        MediaStoreQuery store = context.getMediaStoreQuery();
        Map<Integer, Integer> audioIdMap = new HashMap<>(fileCount);
        for (int i = 0; i < fileCount; i++) {
            String fileName = in.readUTF();

            int audioId = store.findIdByPath(fileName);
            // A path with no media-store match gets no entry, so relations that point at it are
            // skipped below.
            if (audioId != -1) {
                audioIdMap.put(i, audioId);
            }
        }

        /* Label table */
        int relationCount = in.readInt();
        for (int i = 0; i < relationCount; i++) {
            Integer audioIndex = in.readInt(); //file index
            Integer labelIndex = in.readInt(); //label index

            Integer audioRunId = audioIdMap.get(audioIndex);
            Integer labelRunId = labelIdMap.get(labelIndex);
            // A pair is applied only when both its file index and its label index resolved to
            // runtime ids.
            if (audioRunId != null && labelRunId != null) {
                db.addLabelToAudio(labelRunId, audioRunId);
            }
        }

        in.close();
    }
}
