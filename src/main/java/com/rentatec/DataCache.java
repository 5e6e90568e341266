/*
 * Keeps small per-file metadata (duration, track type, upload id) as KeyValueText, stored as one
 * text file per name under the internal `igcdata` subdirectory. getOrLoad reads a file into the
 * in-memory map on first use, and later calls reuse that same object. Each setter changes the
 * object and then rewrites the whole file at once. `remove` drops both the cached entry and the
 * metadata file; removeAndDelete also deletes the same-named file in the IGC directory.
 */
package com.rentatec;

import common.FileUtil;
import common.KeyValueText;

import java.io.File;
import java.util.HashMap;

public class DataCache {
    /**
     * Maps each file name to its loaded KeyValueText, so each name is read from disk at most once
     * until it is removed.
     */
    HashMap entries = new HashMap();

    private String filePath(String file) {
        return FlyMeApplication.getStorage().getInternalSubdir("igcdata") + "/" + file;
    }

    /**
     * Callers run getOrLoad first, so the entry is always present when the text is written.
     */
    private void save(String file) {
        KeyValueText fields = (KeyValueText) entries.get(file);
        FileUtil.writeText(filePath(file), fields.getText());
    }

    private KeyValueText getOrLoad(String file) {
        KeyValueText fields = (KeyValueText) entries.get(file);
        if (fields == null) {
            fields = new KeyValueText();
            fields.setText(FileUtil.readLines(filePath(file)));
            entries.put(file, fields);
        }
        return fields;
    }

    public void remove(String file) {
        String path = filePath(file);
        // The file is deleted before the cache entry is dropped, so a later getOrLoad reloads from
        // whatever remains on disk.
        new File(path).delete();
        entries.remove(file);
    }

    public void removeAndDelete(String file) {
        remove(file);
        String path = FlyMeApplication.getInstance().getIgcDirectory() + "/" + file;
        new File(path).delete();
    }

    public int getDuration(String file) {
        return getOrLoad(file).getInt("dur");
    }

    public int getTrackType(String file) {
        return getOrLoad(file).getInt("ttype");
    }

    public boolean isUploaded(String file) {
        // Any stored upload id counts, whatever its content; a name that was never set returns
        // false.
        return getOrLoad(file).getValue("uploaded") != null;
    }

    public void setDuration(String file, int duration) {
        getOrLoad(file).setInt("dur", duration);
        save(file);
    }

    public void setTrackType(String file, int trackType) {
        getOrLoad(file).setInt("ttype", trackType);
        save(file);
    }

    public void setUploaded(String file, String id) {
        getOrLoad(file).setValue("uploaded", id);
        save(file);
    }
}
