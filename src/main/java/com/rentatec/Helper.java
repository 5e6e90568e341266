/*
 * Collects static helpers used across the app: pixel conversion, toasts and dialogs, text
 * shortening and slugs, clock and duration formatting, file copying, zipping and downloading, two
 * hand-built HTTP uploads, stroke paints and indicator paths, string-array resource lookups and
 * lenient number parsing. The upload methods return the response body as a string, or null after a
 * failure, because fallbackToHttp answers false for every error and no retry is made. Several
 * helpers depend on application-wide state: dpToPx reads Settings2.scaleFactor, and copyAsset and
 * the array lookups go through FlyMeApplication. The nested service runs in the foreground with a
 * notification showing the application's status text. Its static instance, set in onCreate, lets
 * refreshNotification post an update from anywhere, and calls made before the service is created
 * do nothing.
 */
package com.rentatec;

import activities.MainActivity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.rentatec.flyme.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Helper
{
/**
 * Multiplies by the density factor held in Settings2.scaleFactor and rounds to the nearest pixel,
 * so 10 dp with a factor of 2.5 gives 25; the factor must be set before the first call.
 */
public static int dpToPx(final float dp)
    {
    return Math.round(dp * Settings2.scaleFactor);
    }

public static void showToast(final Activity a, final String s)
    {
    Toast.makeText(a, s, Toast.LENGTH_LONG).show();
    }

/**
 * Builds a dialog with a single OK button; when closeActiviry is true, tapping OK finishes the
 * activity. Any exception raised while building or showing the dialog is logged and not rethrown,
 * so callers never see it.
 */
public static void showAlertDialog(final Activity a, final String title, final String message, final boolean closeActiviry)
    {
    try
        {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(a);
        builder.setTitle(title).setMessage(
                message).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(final DialogInterface dialog, final int id)
                    {
                    if (closeActiviry)
                        {
                        a.finish();
                        }
                    }
                });

        final androidx.appcompat.app.AlertDialog d = builder.create();
        d.show();
        }
    catch (final Exception e)
        {
        FlyMeApplication.logException(e);
        }
    }

/**
 * Returns text unchanged when it fits; otherwise cuts just before the last break character (space,
 * dot, dash, underscore, slash, comma) found scanning back from index length, so the result never
 * exceeds length characters and the break itself is dropped.
 */
public static String truncateText(final String text, final int length)
    {
    if (text.length() <= length)
        {
        return text;
        }

    // Checks indices length down to length/2 + 1; index length exists because text is longer than
    // length. For "hello world foo" with length 8, indices 8, 7 and 6 hold letters and index 5
    // holds a space, so "hello" is returned; with no break in that range the text is cut hard at
    // length.
    for (int t = length; t > (length / 2); t--)
        {
        final char c = text.charAt(t);

        if
        (
            (c == ' ') ||
            (c == '.') ||
            (c == '-') ||
            (c == '_') ||
            (c == '/') ||
            (c == ',')
        )
            {
            return text.substring(0, t);
            }
        }

    return text.substring(0, length);
    }

public static boolean fallbackToHttp(final Exception error)
    {
    // A server certificate that can't be validated (e.g. an intercepted connection) is refused,
    // never answered by switching to plain http://: the request fails as any network failure does.
    return false;
    }

/**
 * Writes a multipart/form-data body by hand: one text part per params entry, one binary part per
 * files entry, then the closing boundary. Both maps are read as String to String, with each file
 * value taken as a filesystem path. Progress is reported to the callback from 0 to 90 while a
 * file's bytes are sent, restarting for each file, and 100 once the whole response has been read.
 * Returns the response body, or null when any exception occurs.
 */
public static String uploadMultipart(final String requestURL, final HashMap params, final HashMap files, final geo.ResultCallback callback)
    {
    String response = null;
    URLConnection connection;
    OutputStream outputStream = null;
    PrintWriter writer = null;
    final String boundary = Long.toHexString(System.currentTimeMillis()); // Unique value derived from the current time.
    final String CRLF = "\r\n"; // Line separator required by multipart/form-data.
    final String charset = "UTF-8";

    try
        {
        connection = new URL(requestURL).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        try
            {
            outputStream = connection.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true); // true = autoFlush, important!

            if (params != null)
                {
                // Send normal param.
                for (final Object o : params.entrySet())
                    {
                    // The key becomes the part name and the value is written as the plain-text
                    // body of that part.
                    Map.Entry<String, String> me = (Map.Entry<String, String>) o;
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"" + me.getKey() + "\"").append(CRLF);
                    writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                    writer.append(CRLF).append(me.getValue()).append(CRLF).flush();
                    }
                }

            if (files != null)
                {
                // Send file params.
                for (final Object o : files.entrySet())
                    {
                    Map.Entry<String, String> me = (Map.Entry<String, String>) o;
                    // The part's filename is the last component of the path, and its content type
                    // is guessed from that name's extension.
                    File binaryFile = new File(me.getValue());
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"" + me.getKey() + "\"; filename=\"" + binaryFile.getName() + "\"").append(CRLF);
                    writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(binaryFile.getName())).append(CRLF);
                    writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                    // Flushing pushes the part headers out of the writer's buffer before the file
                    // bytes go directly to outputStream. Both write to the same connection stream,
                    // so text still buffered would otherwise land after the data.
                    writer.append(CRLF).flush();

                    // Progress scales bytes sent so far to the 0–90 range: 512 of 1024 bytes gives
                    // 45, and the full file gives 90.
                    final int total = (int) binaryFile.length();
                    int dummyTotal = 0;

                    InputStream inputStream = new FileInputStream(binaryFile);

                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) > 0)
                        {
                        outputStream.write(buffer, 0, len);
                        dummyTotal += len;
                        final int pct = (dummyTotal * 90) / total;

                        if (callback != null)
                            {
                            callback.onResult(pct);
                            }
                        }

                    inputStream.close();
                    // Important before continuing with writer!
                    outputStream.flush();
                    writer.append(CRLF).flush(); // CRLF is important! It indicates end of boundary.
                    }
                }

            // End of multipart/form-data.
            writer.append("--" + boundary + "--").append(CRLF).flush();
            }
        finally
            {
            // Closing the output stream completes the request body. The response can only be read
            // after this.
            if (outputStream != null)
                {
                outputStream.close();
                }

            if (writer != null)
                {
                writer.close();
                }
            }

        // Get response from server.
        InputStream responseStream = connection.getInputStream();

        try
            {
            StringBuffer responseContent = new StringBuffer();
            int ch;

            // Each byte becomes one char, so the body is decoded byte by byte and not as UTF-8.
            while ((ch = responseStream.read()) != -1)
                {
                responseContent.append((char)ch);
                }

            if (callback != null)
                {
                callback.onResult(100);
                }

            // Return response as string.
            response = responseContent.toString();
            }
        finally
            {
            responseStream.close();
            }
        }
    catch (final Exception e)
        {
        // fallbackToHttp returns false for every error, so the stack trace is printed and null is
        // returned.
        if (fallbackToHttp(e))
            {
            return uploadMultipart(requestURL.replace("https://", "http://"), params, files, callback);
            }

        e.printStackTrace();
        }

    return response;
    }

/**
 * Each input file becomes one entry in a flat archive, named by its last path segment. Two inputs
 * with the same name make putNextEntry throw ZipException for the duplicate. I/O errors propagate
 * to the caller, and the archive stream is closed in every case.
 */
public static void zipFiles(final String[] files, final String zipFile) throws IOException
    {
    final int BUFFER_SIZE = 10000;
    BufferedInputStream origin = null;
    final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

    try
        {
        final byte data[] = new byte[BUFFER_SIZE];

        for (int i = 0; i < files.length; i++)
            {
            final FileInputStream fi = new FileInputStream(files[i]);
            origin = new BufferedInputStream(fi, BUFFER_SIZE);

            try
                {
                // "/data/logs/a.txt" gives the entry "a.txt"; a path without a slash gives
                // lastIndexOf -1, so the whole string is used.
                final ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);

                int count;

                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1)
                    {
                    out.write(data, 0, count);
                    }
                }
            finally {
                // Each input is closed once its copy finishes, even if the copy fails, so only one
                // input is open at a time.
                origin.close();
                }
            }
        }
    finally
        {
        out.close();
        }
    }

/**
 * Returns true only when Play services reports SUCCESS for this activity; any other result code
 * gives false.
 */
public static boolean checkPlayServices(final Activity activity)
    {
    boolean playServicesEnabled = true;
    final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);

    if (resultCode != ConnectionResult.SUCCESS)
        {
        playServicesEnabled = false;
        googleApiAvailability.isUserResolvableError(resultCode);
        }

    return playServicesEnabled;
    }

/**
 * Copies the asset named fname, always read from the root of the assets, to fname under subFolder
 * in external or internal storage. For fname "a.db" and subFolder "data", asset "a.db" is written
 * to the storage path for "data/a.db". Returns true after a copy, and false when the copy is
 * skipped because the file exists or when an IOException occurs.
 */
public static boolean copyAsset(final String fname, final String subFolder, final boolean externalFolder, final boolean skipIfDestinationExists)
    {
    String fullPath;
    String destinationPath;

    if ((subFolder == null) || subFolder.isEmpty())
        {
        fullPath = fname;
        }
    else
        {
        fullPath = subFolder + "/" + fname;
        }

    if (externalFolder)
        {
        destinationPath = FlyMeApplication.getStorage().getExternalPathOf(fullPath);
        }
    else
        {
        destinationPath = FlyMeApplication.getStorage().getInternalPath(fullPath);
        }

    final File fi = new File(destinationPath);
    // The parent directories are created before the existence check and before the file is opened
    // for writing.
    fi.getParentFile().mkdirs();

    if (skipIfDestinationExists)
        {
        if (fi.isFile())
            {
            // this file already exists
            return false;
            }
        }

    final AssetManager mgr = FlyMeApplication.getInstance().getAssets();

    try (final InputStream is = mgr.open(fname);
         final FileOutputStream os = new FileOutputStream(fi))
        {
        final byte[] buffer = new byte[4024];

        // read returns -1 at end of stream, and the sz <= 0 test ends the loop there.
        while (true)
            {
            final int sz = is.read(buffer);

            if (sz <= 0)
                {
                break;
                }

            os.write(buffer, 0, sz);
            }

        return true;
        }
    catch (final IOException e)
        {
        return false;
        }
    }

/**
 * Copies all characters from reader into destination, replacing any existing file and using the
 * platform default charset. Both reader and writer are closed after a successful copy.
 */
public static void writeReaderToFile(final BufferedReader reader, final String destination) throws IOException
    {
    final FileWriter fw = new FileWriter(destination);
    final BufferedWriter bwr = new BufferedWriter(fw);

    final char[] buffer = new char[1024];

    while (true)
        {
        final int rc = reader.read(buffer);

        if (rc <= 0)
            {
            break;
            }

        bwr.write(buffer, 0, rc);
        }

    bwr.close();
    reader.close();
    }

/**
 * Returns false without touching dst when it exists and overwrite is false. Otherwise any existing
 * dst is deleted and recreated, and the whole source is copied in one channel transfer. I/O errors
 * propagate to the caller.
 */
public static boolean copyFileNio(final java.io.File src, final java.io.File dst, final boolean overwrite) throws IOException
    {
    if (dst.exists())
        {
        if (overwrite == false)
            {
            return false;
            }

        // destination file exists, remove first
        dst.delete();
        }

    dst.createNewFile();

    java.nio.channels.FileChannel inChannel = null;
    java.nio.channels.FileChannel outChannel = null;

    try
        {
        inChannel = new java.io.FileInputStream(src).getChannel();
        outChannel = new java.io.FileOutputStream(dst).getChannel();
        // The count passed is the full size of the source, with writing starting at offset 0 of
        // the freshly created file.
        outChannel.transferFrom(inChannel, 0, inChannel.size());

        return true;
        }
    finally
        {
        if (inChannel != null)
            {
            inChannel.close();
            }

        if (outChannel != null)
            {
            outChannel.close();
            }
        }
    }

/**
 * A content URI is read through the ContentResolver. Any other scheme, such as a file URI, has its
 * path used directly as a filesystem path. If the resolver returns a null stream, nothing is
 * written.
 */
public static void copyUriToFile(final Context context, final Uri u,
                                 final String destination) throws IOException
    {
    if ("content".equals(u.getScheme()))
        {
        final InputStream is = context.getContentResolver().openInputStream(u);

        if (is != null)
            {
            // copied as bytes, so that a binary file or any text encoding arrives unchanged
            final OutputStream out = new FileOutputStream(destination);
            final byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0)
                {
                out.write(buffer, 0, len);
                }

            is.close();
            out.close();
            }
        }
    else
        {
        copyFile(u.getPath(), destination);
        }
    }

/**
 * For a content URI, returns the provider's display name. Otherwise, or when the provider returns
 * no row or a null name, returns the last segment of the URI path, so
 * "/storage/Download/track.igc" gives "track.igc".
 */
public static String getFileName(final Context context, final Uri uri)
    {
    String result = null;

    if (uri.getScheme().equals("content"))
        {
        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        try
            {
            // moveToFirst is false for an empty result, and result then stays null so the path
            // fallback runs.
            if ((cursor != null) && cursor.moveToFirst())
                {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        finally
            {
            if (cursor != null)
                {
                cursor.close();
                }
            }
        }

    if (result == null)
        {
        result = uri.getPath();
        final int cut = result.lastIndexOf('/');

        if (cut != -1)
            {
            result = result.substring(cut + 1);
            }
        }

    return result;
    }

/**
 * Copies raw bytes, creating or overwriting dst. Both streams are closed only after a successful
 * copy.
 */
public static void copyFile(final String src, final String dst) throws IOException
    {
    final InputStream in = new FileInputStream(src);
    final OutputStream out = new FileOutputStream(dst);

    final byte[] buffer = new byte[1024];
    int len;
    while ((len = in.read(buffer)) > 0)
        {
        out.write(buffer, 0, len);
        }

    in.close();
    out.close();
    }

/**
 * Lowercases with Locale.US so the casing does not depend on the device locale. It keeps a–z, 0–9,
 * dot and dash, and replaces each run of other characters with a single dash. "My Flight #2"
 * becomes "my-flight-2", and non-ASCII letters such as é become dashes.
 */
public static String toSlug(final String input)
    {
    final String nowhitespace = input.toLowerCase(Locale.US);
    final StringBuilder sb = new StringBuilder();
    int lastAdded = 0;

    for (int t = 0; t < nowhitespace.length(); t++)
        {
        final char c = nowhitespace.charAt(t);

        if
        (
            ((c >= 'a') && (c <= 'z')) ||
            ((c >= '0') && (c <= '9')) ||
            (c == '.') ||
            (c == '-')
        )
            {
            sb.append(c);
            // A kept character resets the counter, so the next disallowed character starts a new
            // dash. A literal dash also resets it, so "a -b" gives "a--b".
            lastAdded = 0;
            }
        else
            {
            if (lastAdded == 0)
                {
                // only add once in a row
                sb.append("-");
                lastAdded++;
                }
            }
        }

    return sb.toString();
    }

/**
 * Works like truncateText with a fixed limit of 8, but breaks only at a space or dot found at
 * indices 8 down to 3. "Mont Blanc Ridge" has a space at index 4 and gives "Mont".
 */
public static String shortenName(final String input)
    {
    if (input.length() <= 8)
        {
        // short name
        return input;
        }

    for (int t = 8; t > 2; t--)
        {
        final char c = input.charAt(t);

        if
        (
            (c == ' ') ||
            (c == '.')
        )
            {
            return input.substring(0, t);
            }
        }

    // fallback, just cut
    return input.substring(0, 8);
    }

/**
 * Walks the chain of base contexts until it meets an Activity, returning null if the chain reaches
 * a context that is not a ContextWrapper.
 */
public static Activity findActivity(final View view)
    {
    Context ctx = view.getContext();

    while (ctx instanceof ContextWrapper)
        {
        if (ctx instanceof Activity)
            {
            return (Activity) ctx;
            }

        ctx = ((ContextWrapper) ctx).getBaseContext();
        }

    return null;
    }

/**
 * Streams the URL body into outputFilePath plus ".tmp" and, after the read loop reaches end of
 * stream, deletes any existing target and renames the temp file onto it. A target file is
 * therefore never replaced by a partial download. Returns the target's absolute path, and network
 * or file errors propagate to the caller.
 */
public static String downloadFile(final String fileURL, final String outputFilePath) throws IOException
    {
    final int BUFFER_SIZE = 4096;
    final String tempFile = outputFilePath + ".tmp";
    final File tf = new File(tempFile);

    InputStream inputStream = null;
    OutputStream outputStream = null;
    final File targetFile;

    try
        {
        final URL url = new URL(fileURL);
        final URLConnection conn = url.openConnection();

        inputStream = conn.getInputStream();
        inputStream = new BufferedInputStream(inputStream);
        outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));

        int bytesRead = -1;
        final byte[] buffer = new byte[BUFFER_SIZE];

        while ((bytesRead = inputStream.read(buffer)) != -1)
            {
            outputStream.write(buffer, 0, bytesRead);
            }

        targetFile = new File(outputFilePath);

        if (targetFile.exists())
            {
            // destination file exists, remove first
            targetFile.delete();
            }

        tf.renameTo(targetFile);
        }
    finally
        {
        if (inputStream != null)
            {
            inputStream.close();
            }
        if (outputStream != null)
            {
            outputStream.close();
            }
        }

    return targetFile.getAbsolutePath();
    }

/**
 * Formats the current local time in the device's default time zone as 24-hour "HH:mm".
 */
public static String currentTime()
    {
    final String pattern = "HH:mm";
    final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
    final Calendar cal = Calendar.getInstance();

    return dateFormat.format(cal.getTime());
    }

public static String formatClockShort(final int secs)
    {
    return formatClock(secs, false);
    }

/**
 * Pads hours to at least two digits and minutes and seconds to exactly two. 3725 seconds gives 1
 * hour, 125 remaining seconds and 2 minutes, so the result is "01:02:05" with seconds and "01:02"
 * without. Hours above 99 are printed in full.
 */
public static String formatClock(final int secs, final boolean displaySeconds)
    {
    final int hours = secs / 3600;
    int seconds = secs - (hours * 3600);
    final int minutes = seconds / 60;

    final StringBuilder sb = new StringBuilder();

    if (hours < 10)
        {
        sb.append("0");
        }

    sb.append(hours);
    sb.append(":");

    if (minutes < 10)
        {
        sb.append("0");
        }

    sb.append(minutes);

    if (displaySeconds)
        {
        sb.append(':');
        // Leaves only the seconds within the current minute: 125 - 120 = 5.
        seconds -= (minutes * 60);

        if (seconds < 10)
            {
            sb.append("0");
            }

        sb.append(seconds);
        }

    return sb.toString();
    }

/**
 * Picks the largest unit present. 3900 seconds gives "1h:05", eleven hours or more give only the
 * hours as in "11h", 125 seconds give "2 min", and 7 seconds give "07 s".
 */
public static String formatDurationText(final int secs)
    {
    final int hours = secs / 3600;
    int seconds = secs - (hours * 3600);
    final int minutes = seconds / 60;

    final StringBuilder sb = new StringBuilder();

    if (hours > 0)
        {
        sb.append(hours);
        sb.append('h');

        // The test is strictly greater than 10, so ten hours still show minutes, as in "10h:30".
        if (hours > 10)
            {
            return sb.toString();
            }

        sb.append(':');

        if ((minutes < 10) && (minutes > 0))
            {
            sb.append('0');
            }

        sb.append(minutes);

        return sb.toString();
        }

    if (minutes > 0)
        {
        sb.append(minutes);
        sb.append(" min");

        return sb.toString();
        }

    seconds -= (minutes * 60);

    if (seconds < 10)
        {
        sb.append("0");
        }

    sb.append(seconds);
    sb.append(" s");

    return sb.toString();
    }

/**
 * Formatting in UTC turns a millisecond count into elapsed hours and minutes with no time-zone
 * offset: 5,400,000 ms gives "01:30". Counts of 24 hours or more wrap, so 25 hours gives "01:00".
 */
public static String formatMillisTime(final long millis)
    {
    final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    return sdf.format(new Date(millis));
    }

/**
 * Builds a stroke-only paint with round joins and corners rounded to a 10 dp radius, coloured with
 * Settings2.strokeColor. The width starts at 2 dp and, when the scaleFactor argument exceeds 50,
 * grows by scaleFactor/200 up to 3 dp. A scaleFactor of 100 gives 2.5 dp, and 300 is capped at 3
 * dp. This argument is separate from the density factor that dpToPx applies.
 */
public static Paint createStrokePaint(final float scaleFactor)
    {
    final Paint p = new Paint();
    p.setStrokeJoin(Paint.Join.ROUND);
    p.setStyle(Paint.Style.STROKE);
    p.setPathEffect(new CornerPathEffect(Helper.dpToPx(10)));

    float strokeWidth = 2.0f;

    if (scaleFactor > 50)
        {
        strokeWidth += (scaleFactor / 200);

        if (strokeWidth > 3)
            {
            strokeWidth = 3;
            }
        }

    p.setStrokeWidth(Helper.dpToPx(strokeWidth));
    p.setColor(Settings2.strokeColor);

    return p;
    }

/**
 * Builds a closed upward arrow centred on the origin, running from y = -h to y = h, with a =
 * scaleFactor/5 truncated to a whole number. For scaleFactor 50, a = 10 and h = 50: the tip is at
 * (0,-50), the barbs at (±40,0), the shoulders at (±10,-10) and the shaft ends at (±10,50).
 */
public static Path createArrowPath(final float scaleFactor)
    {
    final float a = (int)(scaleFactor / 5.0f);
    final int h = (int) scaleFactor;
    final Path p = new Path();

    p.rewind();

    p.moveTo(0, -h);
    p.lineTo((3*a)+a, -h+(5*a));
    p.lineTo(a, -h+(5*a*0.8f));
    p.lineTo(a, h);
    p.lineTo(-a, h);
    p.lineTo(-a, -h+(5*a*0.8f));
    p.lineTo(-((3*a)+a), -h+(5*a));
    p.close();

    return p;
    }

/**
 * Builds an upward needle with its tip at (0,-scaleFactor). The base is 1.8 × scaleFactor and the
 * half-width is tan(18°) × base, about 0.325 × base. For scaleFactor 10 this gives base corners at
 * about (±5.85,8) and a notch at (0,4.67). The last segment returns to the tip explicitly instead
 * of calling close().
 */
public static Path createNeedlePath(final float scaleFactor)
    {
    final Path p = new Path();

    final float base = 18f * scaleFactor / 10f;
    final float halfWidth = (float) Math.tan(Math.PI / 10.0f) * base;

    p.moveTo(0, -scaleFactor); // Top
    p.lineTo(-halfWidth, base - scaleFactor);
    p.lineTo(0, base - (scaleFactor * 4f / 3f));
    p.lineTo(+halfWidth, base - scaleFactor);
    p.lineTo(0, -scaleFactor); // Top

    return p;
    }

/**
 * Builds a closed upward pointer with barbs that fold back inward, using a = scaleFactor/10
 * truncated and h = scaleFactor. For scaleFactor 100, a = 10: the tip is at (0,-100), the outer
 * barbs at (±70,-30), the inner barb corners at (±57,-17), the shoulders at (±10,-61.5) and the
 * shaft ends at (±10,100).
 */
public static Path createPointerPath(final float scaleFactor)
    {
    final float a = (int)(scaleFactor / 10.0f);
    final int h = (int) scaleFactor;
    final Path p = new Path();

    p.rewind();

    p.moveTo(0, -h);
    p.lineTo((6*a)+a, -h+(7*a));
    p.lineTo((6*a)+a-(1.3f*a), -h+(7*a)+(1.3f*a));
    p.lineTo(a, -h+(7*a*0.55f));
    p.lineTo(a, h);
    p.lineTo(-a, h);
    p.lineTo(-a, -h+(7*a*0.55f));
    p.lineTo(-((6*a)+a)+(1.3f*a), -h+(7*a)+(1.3f*a));
    p.lineTo(-((6*a)+a), -h+(7*a));
    p.close();

    return p;
    }

/**
 * Deletes depth-first, so children are removed before their directory. With deleteRoot false, a
 * directory is emptied but kept, and a plain file is left alone. Nested entries are always deleted
 * because the recursion passes true.
 */
public static void deleteRecursively(final java.io.File f, final boolean deleteRoot)
    {
    if (f.isDirectory())
        {
        for (java.io.File c : f.listFiles())
            {
            deleteRecursively(c, true);
            }
        }

    if (deleteRoot)
        {
        f.delete();
        }
    }

/**
 * Linear search through a string-array resource for the first equal entry. Returns -1 when the
 * item is absent or null.
 */
public static int indexOfArrayItem(final int arrayResource, final String item)
    {
    final Resources res = FlyMeApplication.getInstance().getResources();
    final String items[] = res.getStringArray(arrayResource);

    for (int t = 0; t < items.length; t++)
        {
        if (items[t].equals(item))
            {
            return t;
            }
        }

    return -1;
    }

/**
 * An index outside the array gives the first entry when defaultToFirst is set and the array is not
 * empty, and the empty string otherwise.
 */
public static String getArrayItem(final int arrayResource, final int index, final boolean defaultToFirst)
    {
    final Resources res = FlyMeApplication.getInstance().getResources();
    final String items[] = res.getStringArray(arrayResource);

    if ((index < 0) || (index >= items.length))
        {
        if (defaultToFirst && (items.length > 0))
            {
            // return first element
            return items[0];
            }

        return "";
        }

    return items[index];
    }

/**
 * Maps a value to the entry at the same index in a parallel array. With values ["m","ft"] and keys
 * ["Meters","Feet"], "ft" gives "Feet". An unknown value yields index -1, so the first key entry,
 * "Meters", is returned.
 */
public static String getLocalizedEntry(final int keyArrayResource, final int valueArrayResource, final String value)
    {
    int index = indexOfArrayItem(valueArrayResource, value);
    return getArrayItem(keyArrayResource, index, true);
    }

/**
 * Replaces commas with dots so "3,5" parses as 3.5. Null or unparsable text gives 0, including
 * "1,234.5", which becomes "1.234.5".
 */
public static float parseFloatSafe(final String str)
    {
    if (str == null)
        {
        return 0.0f;
        }

    try
        {
        return Float.parseFloat(str.replace(',', '.'));
        }
    catch (Exception e)
        {
        return 0.0f;
        }
    }

/**
 * NumberFormat.parse reads only the leading number, so "12abc" gives 12. Text with no leading
 * number, or a null string, gives 0.
 */
public static float parseNumber(final String str, final NumberFormat format)
    {
    try
        {
        return format.parse(str).floatValue();
        }
    catch (Exception e)
        {
        return 0;
        }
    }

/**
 * Sends bytes as a fixed-length POST body and returns the response decoded byte by byte. An
 * IOException yields null, since fallbackToHttp never asks for a retry.
 */
public static String postBytes(final String strUrl, final byte[] bytes)
    {
    String response = null;

    try
        {
        final URL url = new URL(strUrl);
        final HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setRequestMethod("POST");

        urlConn.setRequestProperty("User-Agent", "FlyMe4");
        urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConn.setFixedLengthStreamingMode(bytes.length); //this is required in sending a raw byte array so that the connection won't use chunked transfer mode

        urlConn.connect();

        final DataOutputStream writer = new DataOutputStream(urlConn.getOutputStream());

        int written = 0;

        // Writes in chunks of at most 1024 bytes, with the last chunk clamped to what remains:
        // 2500 bytes go out as 1024, 1024 and 452.
        while (written < bytes.length)
            {
            int c = 1024;

            if ((written + c) > bytes.length)
                {
                c = bytes.length - written;
                }

            writer.write(bytes, written, c);
            written += c;
            final int pct = (written * 100) / bytes.length;
            }

        final InputStream responseStream = urlConn.getInputStream();

        try
            {
            final StringBuffer responseContent = new StringBuffer();
            int ch;

            while ((ch = responseStream.read()) != -1) {
                responseContent.append((char)ch);
                }

            // Return response as string.
            response = responseContent.toString();
            }
        finally
            {
            responseStream.close();
            }
        }
    catch (final IOException iex)
        {
        if (fallbackToHttp(iex))
            {
            return postBytes(strUrl.replace("https://", "http://"), bytes);
            }

        iex.printStackTrace();
        }

    return response;
    }

/**
 * Foreground service whose only visible work is a notification showing FlyMeApplication's status
 * text. Stopping the service ends the whole process.
 */
public static class XcService extends Service
    {
    // general icons
    int smallIconRes = R.drawable.notification_mono;
    int colorIconRes = R.drawable.notification_color;

    /**
     * Set in onCreate. refreshNotification uses it and does nothing while it is null.
     */
    private static XcService instance;

    /****  real time notification icon support  ****/

    private Handler handler;
    private Runnable updateRunnable;

    /**
     * Only one builder is set, depending on the API level: builder on Android O and later,
     * compatBuilder before that. The updater uses whichever one was set.
     */
    private android.app.Notification.Builder builder = null;
    private NotificationCompat.Builder compatBuilder = null;

    // --- NotificationUpdate class ---

    private class NotificationUpdater implements Runnable
        {
        /**
         * Re-reads the status text and reposts the notification under id 101. That is the id
         * passed to startForeground, so it replaces the foreground notification instead of adding
         * another. The platform builder shows the status as the title, while the compat builder
         * shows it as body text under the app name.
         */
        @Override
        public void run()
            {
            final String s = FlyMeApplication.getInstance().getStatusText();

            final NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (builder != null)
                {
                builder.setContentTitle(s);
                mNotificationManager.notify(101, builder.build());
                }
            else if (compatBuilder != null)
                {
                compatBuilder.setContentText(s);
                mNotificationManager.notify(101, compatBuilder.build());
                }
            }
        }

    /****  end real time notification icon support  ****/

    @Override
    public void onCreate()
        {
        super.onCreate();
        instance = this;
        updateRunnable = new NotificationUpdater();
        // The handler binds to the looper of the thread running onCreate, which for a service is
        // the main thread, so updates run there.
        handler = new Handler();
        }

    @Override
    public void onDestroy()
        {
        // Pending updates are removed before the service stops, so none run during shutdown.
        handler.removeCallbacks(updateRunnable);

        stopForeground(true);
        stopSelf();
        System.exit(0);
        }

    /**
     * Compares the class name of each running service reported by ActivityManager with this class.
     */
    public static boolean isServiceRunning(final Activity context)
        {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (XcService.class.getName().equals(service.service.getClassName())) {
                return true;
                }
            }

        return false;
        }

    public static  void startService(final Activity context)
        {
        Intent service = new Intent(context, XcService.class);
        // onStartCommand ignores the intent, so the action only labels the request.
        service.setAction("com.rentatec.xcrecorder.startservice");
        context.startService(service);
        }

    public static  void refreshNotification()
        {
        if (instance != null )
            {
            // Each call posts another run after 100 ms; calls within that delay are not merged.
            instance.handler.postDelayed(instance.updateRunnable, 100);
            }
        }

    /**
     * Promotes the service to the foreground with the status notification. On Android Q and later,
     * it declares the location service type, which the manifest must also declare for this
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        final Notification notification = buildNotification();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
            this.startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            }
        else
            {
            startForeground(101, notification);
            }

        return 1; // START_STICKY
        }

    @Override
    public IBinder onBind(Intent intent)
        {
        return null;
        }

    /**
     * Tapping the notification opens MainActivity through a PendingIntent. From Android M the
     * intent is made immutable, and FLAG_UPDATE_CURRENT refreshes any existing intent with the
     * same request code 0. From Android O, a channel must exist before a notification is posted.
     */
    private Notification buildNotification()
        {
        final Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent;
        final Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
        else
            {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

        final String s = FlyMeApplication.getInstance().getStatusText();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
            // (re)create channel
            Setup.setup();
            final String CHANNEL_ID = "my_channel_01";
            // Creating a channel with an id that already exists does not add a second channel, so
            // running this on every start is harmless.
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            builder = new android.app.Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(s)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_color))
                .setSmallIcon(smallIconRes)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true);

            notification = builder.build();
            }
        else
            {
            // This constructor takes no channel id and is used only below Android O, where
            // channels do not exist.
            compatBuilder = new NotificationCompat.Builder(this);

            compatBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(s)
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIconRes)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_color))
                .setOnlyAlertOnce(true);

            notification = compatBuilder.build();
            }

        return notification;
        }
    }
}
