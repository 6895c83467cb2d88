/*
 * Collects static helpers, most of them for app-private file storage under Context.getFilesDir(),
 * plus pixel/dp conversion, bitmap downscaling, email checking, date reformatting, snackbar
 * styling and restarting the app. The file helpers build on one another: getFilesDir makes sure a
 * directory exists, deleteFile uses it to clear a file name and returns that path, and the save
 * methods then write into the returned path. getFile and the getLocal* getters only build paths
 * and create nothing. Date reformatting fetches LocalizationUtils from Koin, so Koin must be
 * started first. No mutable state is kept.
 */
package com.lorvirix.axon.flask.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;
import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.exceptions.FileStorageException;
import com.lorvirix.axon.utils.LocalizationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.koin.java.KoinJavaComponent;

/**
 * Utils that the project can use
 *
 */
public class AppUtils {

    public static final String TAG = "AppUtils";
    /**
     * These paths begin with a slash, but new File(parent, child) still resolves the child against
     * the parent, so each lands inside the app files directory rather than at the filesystem root.
     */
    public static final String DOCUMENTS_DIRECTORY = "/lorvirix/documents";
    public static final String ASSETS_DIRECTORY = "/lorvirix/assets";
    public static final String CONFIGURATION_DIRECTORY = "/lorvirix/configuration";
    public static final String PROFILE_DIRECTORY = "/lorvirix/profile";
    public static final String ERROR_DELETING_FILE_MSG = "Cannot delete the file: ";
    public static final String ERROR_CREATING_NEW_FOLDER_MSG = "Error creating new folder: ";
    public static final String THUMBNAIL_FILENAME = "avatar.jpg";

    /**
     * The package must have a launch activity: getLaunchIntentForPackage returns null otherwise,
     * and the getComponent call below would then throw.
     */
    public static void restartFromEntrypoint(Context appContext) {
        PackageManager packageManager = appContext.getPackageManager();
        Intent intent = packageManager
                .getLaunchIntentForPackage(appContext.getPackageName());
        ComponentName componentName = intent.getComponent();
        // makeRestartActivityTask sets the new-task and clear-task flags, so the launch activity
        // starts as the root of a fresh task with the existing activities removed.
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        appContext.startActivity(mainIntent);
        // Only an Activity context can finish itself; starting from an application context works
        // because the intent already carries the new-task flag.
        if (appContext instanceof Activity) {
            ((Activity) appContext).finish();
        }
    }

    @NonNull
    @Deprecated
    public static File getFile(Context appContext, String directoryPath, String fileName) {
        // Only the path is built; neither the directory nor the file is created, unlike
        // getFilesDir.
        File directory = new File(appContext.getFilesDir(), directoryPath);
        return new File(directory, fileName);
    }

    public static float convertPixelsToDp(float pixels, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the density scale; at 480 dpi it is 3, so 300 px becomes 100 dp.
        return pixels / (metrics.densityDpi / 160f);
    }

    public static float convertDpToPixel(float pixels, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertPixelsToDp; at 480 dpi, 100 dp becomes 300 px.
        return pixels * (metrics.densityDpi / 160f);
    }

    public static int[] convertIntegers(List<Integer> integers)
    {
        // An empty list gives an empty array; a null element throws NullPointerException when it
        // is unboxed.
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next();
        }
        return ret;
    }

    @Deprecated
    public static File deleteFile(Context appContext, String filesDirPath, String fileName) throws FileStorageException {
        // The directory is created first, so a failing mkdirs throws even when there is nothing to
        // delete.
        File directory = AppUtils.getFilesDir(appContext, filesDirPath);
        File file = new File(directory, fileName);
        // A missing file is not an error; either way the returned path is free for the caller to
        // write a new file into.
        if (file.exists()) {
            boolean deleted = file.delete();
            if (!deleted) {
                throw new FileStorageException(ERROR_DELETING_FILE_MSG + file.getName());
            }
        }

        return file;
    }

    @Deprecated
    public static void deleteConsentPDF(Context appContext) throws FileStorageException {
        AppUtils.deleteFile(appContext, DOCUMENTS_DIRECTORY, AppConstants.CONSENT_DOCUMENT_FILENAME);
    }

    @Deprecated
    public static void saveThumbnailToDevice(final Context appContext, final Bitmap thumbnail) throws FileStorageException {
        // A null thumbnail is silently ignored and any existing file is kept.
        if (thumbnail != null) {
            File file = AppUtils.deleteFile(appContext, AppUtils.PROFILE_DIRECTORY, AppUtils.THUMBNAIL_FILENAME);
            FileOutputStream thumbnailOutputStream;
            try {
                thumbnailOutputStream = new FileOutputStream(file);
                // Write failures are only printed, so the caller cannot tell that the save failed.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailOutputStream);
                thumbnailOutputStream.flush();
                thumbnailOutputStream.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @NonNull
    @Deprecated
    public static File getLocalThumbnailFile(Context context) {
        return AppUtils.getFile(context, AppUtils.PROFILE_DIRECTORY, AppUtils.THUMBNAIL_FILENAME);
    }

    @NonNull
    @Deprecated
    public static File getLocalStudyPdf(Context appContext) {
        return AppUtils.getFile(appContext, DOCUMENTS_DIRECTORY, AppConstants.CONSENT_DOCUMENT_FILENAME);
    }

    @NonNull
    @Deprecated
    public static File getLocalOrgLogo(Context appContext) {
        return AppUtils.getFile(appContext, CONFIGURATION_DIRECTORY, AppConstants.ORG_LOGO_FILENAME);
    }

    @NonNull
    @Deprecated
    public static File getLocalStudyLogo(Context appContext) {
        return AppUtils.getFile(appContext, CONFIGURATION_DIRECTORY, AppConstants.STUDY_LOGO_FILENAME);
    }

    @Deprecated
    public static void deleteThumbnailFromDevice(Context context) throws FileStorageException {
        deleteFile(context, PROFILE_DIRECTORY, THUMBNAIL_FILENAME);
    }

    @Deprecated
    public static void savePdfToDevice(Context appContext, String fileName, InputStream is) throws FileStorageException {
        saveFile(appContext, DOCUMENTS_DIRECTORY, fileName, is);
    }

    @Deprecated
    public static void saveLogoToDevice(Context appContext, String fileName, Bitmap bitmap) throws FileStorageException {
        // There is no null check on the bitmap; a null bitmap throws at compress, and that
        // exception is caught and printed below.
        File file = AppUtils.deleteFile(appContext, CONFIGURATION_DIRECTORY, fileName);
        FileOutputStream logoOutputStream = null;
        try {
            logoOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, logoOutputStream);
            logoOutputStream.flush();
            logoOutputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                if (logoOutputStream != null) {
                    // Runs after the close inside the try as well; closing a FileOutputStream that
                    // is already closed does nothing.
                    logoOutputStream.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Deprecated
    public static void saveAssetToDevice(Context appContext, String fileName, InputStream is) throws FileStorageException {
        saveFile(appContext, ASSETS_DIRECTORY, fileName, is);
    }

    @Deprecated
    public static String getAssetsDirectoryPath(final Context appContext) {
        // Builds the path string only; the directory may not exist yet.
        return new File(appContext.getFilesDir(), ASSETS_DIRECTORY).toString();
    }

    @Deprecated
    public static File getFilesDir(final Context context, final String path) throws FileStorageException {
        File destinationDirectory = new File(context.getFilesDir(), path);
        if (!destinationDirectory.exists()) {
            // mkdirs also creates any missing parent directories; a false return is turned into an
            // exception.
            boolean isMade = destinationDirectory.mkdirs();
            if (!isMade) {
                throw new FileStorageException(ERROR_CREATING_NEW_FOLDER_MSG + destinationDirectory.getName());
            }
        }

        return destinationDirectory;
    }

    @Deprecated
    public static void deleteConfigurationFile(Context appContext, String fileName) throws FileStorageException {
        AppUtils.deleteFile(appContext, CONFIGURATION_DIRECTORY, fileName);
    }

    @Deprecated
    public static void saveFile(final Context context, String directory, String fileName, final InputStream is) throws FileStorageException {
        // The old file is removed before copying; a copy that fails partway removes the partial
        // file and throws a FileStorageException.
        File destinationFile = deleteFile(context, directory, fileName);
        // The input is copied in 1 KB chunks; the finally block closes both streams, including the
        // caller's input stream, so the caller must not reuse it.
        OutputStream out = null;
        try {
            out = new FileOutputStream(destinationFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partly written file so that no truncated copy is left under the target
            // name.
            destinationFile.delete();
            throw new FileStorageException("Error saving file: " + destinationFile.getName());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Snackbar createStyledSnackbar(View layout, CharSequence text, int length, int textColor) {
        Snackbar snackbar = Snackbar.make(layout, text, length);
        View view = snackbar.getView();
        // snackbar_text is the id of the message view inside the Material snackbar layout.
        TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
        tv.setTextColor(textColor);
        return snackbar;
    }

    @Deprecated
    public static Bitmap resizeBitmap(File file, final int requiredWidth, final int requiredHeight) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // inJustDecodeBounds makes this pass read only the image size into o; no bitmap is
            // allocated.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream((new FileInputStream(file)), null, o);

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // Halves until another halving would go below either required size; 1000x800 with
            // 200x200 required gives scale 2 (500x400), then 4 (250x200), then stops because 125 <
            // 200, so the result decodes at about 250x200.
            while ((o.outWidth / scale / 2 >= requiredWidth) && (o.outHeight / scale / 2 >= requiredHeight)) {
                scale *= 2;
            }

            // Decode Bitmap with scale factor
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // A power-of-two sample size is applied by the decoder as-is.
            bitmapOptions.inSampleSize = scale;

            return BitmapFactory.decodeStream(new FileInputStream(file), null, bitmapOptions);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        // Reached only when the file is missing; if decoding itself fails, decodeStream returns
        // null instead.
        return null;
    }

    // Copies all bytes from the input stream to the output stream
    @Deprecated
    public static void copyFile(InputStream is, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        // Neither stream is closed here, so the caller keeps ownership of both.
        while ((len = is.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }

    public static boolean validateEmail(final String email) {
        String EMAIL_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                "\\@" +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "(" +
                "\\." +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                ")+";
        // A null email throws NullPointerException from matcher.
        return Pattern.compile(EMAIL_PATTERN).matcher(email).matches();
    }

    public static void addSmallDelay() {
        try {
            // Blocks the calling thread for 80 ms; an interrupt ends the wait early and is only
            // printed.
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public static String reformatDateForClient(Context appContext, String dateString) {
        try {
            return reformatDateForClientInternal(appContext, dateString);
        } catch (ParseException | NullPointerException e) {
            Log.e(TAG, "ParseException: " + e);
            return appContext.getString(R.string.not_applicable);
        }
    }

    @Deprecated
    public static String reformatDateForClientInternal(Context appContext, String dateString) throws ParseException {
        LocalizationUtils localizationUtils = KoinJavaComponent.get(LocalizationUtils.class);

        // The input must begin with yyyy-MM-dd; Locale.US keeps parsing independent of the device
        // locale, and parse(String) ignores any text after the date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date date = dateFormat.parse(dateString);

        // Formats in MEDIUM style using the user's preferred locale, which LocalizationUtils keeps
        // as a string and converts to a Locale.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, localizationUtils.getLocaleFromString(localizationUtils.getPreferredLocale(appContext)));
        return df.format(date);
    }
}
