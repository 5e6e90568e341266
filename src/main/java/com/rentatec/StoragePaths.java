/*
 * Builds directory and file paths under the app's private directory from Context.getDir, creating
 * subdirectories on demand; the directory called external here is the private subdirectory ext.
 */
package com.rentatec;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StoragePaths
{
    Context context;

    public StoragePaths(Context context) {
        this.context = context;
    }

    public String getExternalDir() {
        return getInternalSubdir("ext");
    }

    public String getExternalSubdir(String subdir) {
        String parent = getExternalDir();
        if (parent != null) {
            parent = parent + "/" + subdir;
            File path = new File(parent);
            path.mkdirs();
        }
        return parent;
    }

    /**
     * Returns the ext subdirectory relative to the device's external storage root when its path
     * starts with that root; otherwise returns subdir unchanged.
     */
    public String getRelativeExternal(String subdir) {
        File root = Environment.getExternalStorageDirectory();
        String path = getExternalSubdir(subdir);
        if (root != null && path != null) {
            String rootPath = root.getAbsolutePath();
            if(path.startsWith(rootPath)) {
                subdir = path.substring(rootPath.length());
            }
        }
        return subdir;
    }

    public String getExternalPathOf(String filename) {
        String parent = getExternalDir();
        if (parent != null)
            parent = parent + "/" + filename;
        return parent;
    }

    public boolean isStorageReady() {
        return true;
    }

    public String getInternalDir() {
        return context.getDir(Settings2.appTag, Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Creates the directory when absent and returns its path whether or not mkdirs succeeded.
     */
    public String getInternalSubdir(String subdir) {
        String base = getInternalDir() + "/" + subdir;
        File path = new File(base);
        path.mkdirs();
        return base;
    }

    /**
     * Unlike getInternalSubdir, this creates nothing.
     */
    public String getInternalPath(String subDir) {
        return getInternalDir() + "/" + subDir;
    }

    public String getTempDir() {
        return getInternalSubdir("tmp");
    }
}
