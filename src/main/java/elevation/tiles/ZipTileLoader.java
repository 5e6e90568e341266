/*
 * Backs TileLoader with tiles packed in zip archives that are downloaded from the configured
 * server into internal storage. prefetch finds the tiles with no .gel file yet, downloads each
 * archive they need through downloadZip, and groups the tiles by archive. It then hands each group
 * to extractEntries, which writes .gel entries to dataDir and .fea entries to featureDir. inFlight
 * stops two threads from starting the same download, and zipIndex remembers which tiles each
 * archive holds so later calls can skip opening it. clearAll, deleteTile and trimCache remove
 * cached files.
 */
package elevation.tiles;

import android.os.Looper;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipTileLoader extends TileLoader {
  String zipDir;
  /**
   * Maps an archive path to the set of entry base names found on its first full read.
   */
  private HashMap zipIndex = new HashMap();
  /**
   * Holds the block codes whose zip download is under way.
   */
  private ConcurrentMap inFlight = new ConcurrentHashMap();
  private String baseUrl;

  public ZipTileLoader() {
    String ipath = FlyMeApplication.getStorage().getInternalDir();
    this.zipDir = ipath + "/gelev-200/zip";
    this.dataDir = ipath + "/gelev-200/gel";
    this.featureDir = ipath + "/gelev-200/fea";
    (new File(this.zipDir)).mkdirs();
    (new File(this.dataDir)).mkdirs();
    (new File(this.featureDir)).mkdirs();
    this.baseUrl = Settings2.serverUrl + "/files/flyme/maps/gelev-200/";
  }

  private String downloadZip(String code) {
    String zipPath = this.zipDir + "/" + code + ".zip";
    // A zip already on disk is reused, with no check of its contents.
    if ((new File(zipPath)).exists()) return zipPath;

    if (this.inFlight.get(code) != null) {
      // Another thread is already downloading this zip.
      // On background threads, wait briefly for it to finish.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        for (int i = 0; i < 5; i++) {
          FlyMeApplication.sleepQuietly(300L);
          if ((new File(zipPath)).exists()) return zipPath;
        }
      }
      return null; // main thread or download still in progress
    }

    try {
      this.inFlight.put(code, 1);
      Helper.downloadFile(this.baseUrl + code + ".zip", zipPath);
      return zipPath;
    } catch (Exception e) {
      if (Helper.fallbackToHttp(e) && this.baseUrl.startsWith("https://")) {
        // The switch to plain HTTP changes baseUrl for this loader, so every later download uses
        // HTTP as well.
        this.baseUrl = this.baseUrl.replace("https://", "http://");
        // the retry must not find this download's own in-flight marker
        this.inFlight.remove(code);
        return this.downloadZip(code);
      }
      e.printStackTrace();
    } finally {
      this.inFlight.remove(code);
    }
    return null;
  }

  private static boolean isGelFile(File dir, String name) {
    return name.endsWith(".gel");
  }

  private static boolean isInsideDir(File dir, File file) throws IOException {
    String dirPath = dir.getCanonicalPath();
    // A trailing separator is added so that a sibling such as ".../gel2/x" does not pass as being
    // inside ".../gel".
    if (!dirPath.endsWith(File.separator)) {
      dirPath = dirPath + File.separator;
    }
    return file.getCanonicalPath().startsWith(dirPath);
  }

  /**
   * Synchronized so the HashMap zipIndex is read and written by one thread at a time on this
   * loader.
   */
  private synchronized void extractEntries(String zipPath, HashSet wanted) throws IOException {
    HashSet indexed = (HashSet) this.zipIndex.get(zipPath);
    if (indexed != null) {
      // Archive already indexed: only reopen it if it holds one of the wanted tiles.
      boolean hasAny = false;
      for (Object k : wanted) {
        if (indexed.contains(k)) { hasAny = true; break; }
      }
      if (!hasAny) return;
      // On a reread the index is not rebuilt; setting it to null leaves the stored set as it is.
      indexed = null;
    } else {
      indexed = new HashSet();
    }

    ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
    try {
      ZipEntry ze = zis.getNextEntry();

      while (ze != null) {
        String fn = ze.getName();
        int dotIx = fn.lastIndexOf('.');
        // Entries without an extension are neither indexed nor extracted.
        if (dotIx == -1) {
          ze = zis.getNextEntry();
          continue;
        }
        String nameNoExt = fn.substring(0, dotIx);
        if (indexed != null) indexed.add(nameNoExt);

        if (wanted.contains(nameNoExt)) {
          File newFile;
          String targetDir;
          // Only .fea entries go to featureDir, and every other wanted entry lands in dataDir.
          if (fn.endsWith(".fea")) {
            targetDir = this.featureDir;
          } else {
            targetDir = this.dataDir;
          }
          newFile = new File(targetDir + File.separator + fn);
          // An entry whose name would resolve outside its target directory is skipped.
          if (!isInsideDir(new File(targetDir), newFile)) {
            ze = zis.getNextEntry();
            continue;
          }
          FileOutputStream fos = new FileOutputStream(newFile);
          try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = zis.read(buffer)) > 0) fos.write(buffer, 0, len);
          } finally {
            fos.close();
          }
        }
        ze = zis.getNextEntry();
      }

      zis.closeEntry();
    } finally {
      zis.close();
    }
    if (indexed != null) this.zipIndex.put(zipPath, indexed);
  }

  @Override
  public void prefetch(ArrayList tileKeys) {
    // Groups wanted tile keys by archive path so each zip is opened once per call.
    HashMap zipToBlocks = new HashMap();

    for(int i = 0; i < tileKeys.size(); i += 2) {
      int iLat = (Integer)tileKeys.get(i);
      int iLon = (Integer)tileKeys.get(i + 1);
      String tileKey = this.tileKey(iLat, iLon);
      String gelevPath = this.gelPath(null, tileKey);
      if (!(new File(gelevPath)).exists()) {
        String zipCode = this.tileCode(iLat, iLon);

        String zipFile = this.downloadZip(zipCode);
        if (zipFile != null) {
          HashSet tiles = (HashSet)zipToBlocks.get(zipFile);
          if (tiles == null) {
            tiles = new HashSet();
            zipToBlocks.put(zipFile, tiles);
          }

          tiles.add(tileKey);
        }
      }
    }

    Iterator zitr = zipToBlocks.entrySet().iterator();

    while(zitr.hasNext()) {
      Map.Entry blk = (Map.Entry)zitr.next();
      try {
        this.extractEntries((String)blk.getKey(), (HashSet)blk.getValue());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  String gelPath(String code, String tileKey) {
    // The block code is ignored: tiles sit directly in dataDir as <key>.gel.
    return this.dataDir + "/" + tileKey + ".gel";
  }

  public void clearAll() {
    File dataF = new File(this.dataDir);
    File[] dataFiles = dataF.listFiles();

    if (dataFiles != null) {
      for (File f : dataFiles) {
        f.delete();
        // Deletes the .fea file that shares the name of each file in dataDir. The last loop then
        // removes any .fea file left without a partner.
        File correspondingFea =
            new File(this.featureDir + "/" + f.getName().replace(".gel", ".fea"));
        correspondingFea.delete();
      }
    }

    File zipF = new File(this.zipDir);
    File[] zipFiles = zipF.listFiles();
    if (zipFiles != null) {
      for (File f : zipFiles) {
        f.delete();
      }
    }

    File feaF = new File(this.featureDir);
    File[] feaFiles = feaF.listFiles();
    if (feaFiles != null) {
      for (File fea : feaFiles) {
        fea.delete();
      }
    }
  }

  public void deleteTile(String tileKey) {
    File binaryFile = new File(this.dataDir + "/" + tileKey + ".gel");
    File featureFile = new File(this.featureDir + "/" + tileKey + ".fea");
    binaryFile.delete();
    featureFile.delete();
  }

  public void trimCache() {
    File dataDirectory = new File(this.dataDir);
    File[] dataFiles = dataDirectory.listFiles();

    if (dataFiles != null) {
      // Only the count of entries in dataDir is compared with 200. Above that, the whole cache is
      // cleared instead of the oldest files.
      if (dataFiles.length <= 200) return;

      // Over the limit: drop every cached tile together with its .fea file.
      for (File binaryFile : dataFiles) {
        binaryFile.delete();

        String baseName = binaryFile.getName().replace(".gel", ".fea");
        File featureFile = new File(this.featureDir + "/" + baseName);
        featureFile.delete();
      }
    }
  }

  public String[] listGelFiles() {
    File dir = new File(this.dataDir);
    String[] files = dir.list((d, name) -> ZipTileLoader.isGelFile(d, name));
    // File.list returns null when dataDir is not a readable directory, and that case is reported
    // as an empty array.
    return files != null ? files : new String[0];
  }
}
