/*
 * Downloads one URL into a directory on a background thread while a progress dialog shows percent
 * complete. `start`, given an Activity, stores the destination and URL, then shows a dialog whose
 * cancel button dismisses it and cancels the task, and finally executes. doInBackground names the
 * output after the URL's last path segment, copies the bytes in 1 KB chunks, and records either a
 * success text or the network-error text in errorMessage. When the task finishes without being
 * cancelled, onPostExecute broadcasts that text, dismisses the dialog and, on success, broadcasts
 * event 14 with the URL and the file path.
 */
package com.rentatec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rentatec.flyme.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

public class FileDownloadTask extends AsyncTask<Void, String, Void> {
    String url;
    String destDir;
    String errorMessage;
    String outputPath;
    ProgressDialog progressDialog;
    /**
     * Becomes true only after the whole stream has been copied and closed; `start` resets it
     * first.
     */
    boolean success;
    /**
     * Set by the dialog's cancel button just before cancel(true).
     */
    boolean cancelled = false;

    private static String fileNameFromUrl(String url) {
        int end = url.indexOf('?');
        int fragmentStart = url.indexOf('#');
        // Handles a fragment that appears before any query, e.g. "a#b?c" is cut at '#'.
        if (fragmentStart != -1 && (end == -1 || fragmentStart < end)) {
            end = fragmentStart;
        }
        String withoutQuery = end == -1 ? url : url.substring(0, end);
        // The one-argument decode uses the platform default charset and also turns '+' into a
        // space.
        String decoded = URLDecoder.decode(withoutQuery);
        int slashIndex = decoded.lastIndexOf('/');
        return decoded.substring(slashIndex + 1);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        OutputStream output = null;
        InputStream input = null;
        byte[] buffer;
        long totalBytes;

        try {
            URL urlObj = new URL(url);
            URLConnection connection = urlObj.openConnection();

            connection.connect();

            // The name comes from the URL, so a download replaces any same-named file already in
            // destDir.
            outputPath = new File(destDir, fileNameFromUrl(url)).getPath();

            File dirFile = new File(outputPath);
            // Creates destDir and its parents if they are missing.
            dirFile.getParentFile().mkdirs();

            // This is -1 when the server sends no length, and in that case no percentages are
            // published below.
            int fileLength = connection.getContentLength();

            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(outputPath);

            buffer = new byte[1024];
            totalBytes = 0;
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                totalBytes += bytesRead;
                if (fileLength > 0) {
                    // Uses long arithmetic, so large files do not overflow. For example, 51200 of
                    // 102400 bytes gives 50.
                    int progress = (int) (totalBytes * 100 / fileLength);
                    publishProgress("" + progress);
                }
                output.write(buffer, 0, bytesRead);
            }

            output.flush();
            output.close();
            input.close();

            // Sending two values tells onProgressUpdate to show a message instead of a percentage.
            publishProgress("0", FlyMeApplication.resourceText(R.string.uploaded));
            errorMessage = FlyMeApplication.resourceText(R.string.uploaded_ok);
            success = true;


        }
        catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL also ends here with success
            // still false.
            errorMessage = FlyMeApplication.resourceText(R.string.net_error);
        }
        finally {
            // closing again after a completed download does nothing
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
        }

        return null;
    }

    public void start(String destDir, String url, Activity activity) {
        success = false;
        this.destDir = destDir;
        this.url = url;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(FlyMeApplication.resourceText(R.string.downloading));
        // Keeps a reference to the task for the anonymous click listener.
        final FileDownloadTask task = this;
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, FlyMeApplication.resourceText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                task.cancelled = true;
                progressDialog.dismiss();
                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no
                // result is broadcast.
                task.cancel(true);
            }
        });
        progressDialog.show();
        execute();
    }

    protected void onDownloadDone(Void result) {
        // The message is broadcast on both outcomes, since errorMessage holds the success text
        // when the download worked.
        FlyMeApplication.broadcastMessage(errorMessage, true);
        progressDialog.dismiss();
        if (success) {
            Bundle extra = new Bundle();
            extra.putString("url", url);
            extra.putString("file", outputPath);
            FlyMeApplication.broadcastEventWithExtras(14, extra);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // (percent) while downloading, (percent, message) when done
        if (values.length > 1) {
            progressDialog.setMessage(values[1]);
        } else {
            progressDialog.setMessage(FlyMeApplication.resourceText(R.string.downloading) + " " + values[0] + "%");
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        onDownloadDone(result);
    }
}
