/*
 * Holds process-wide state (activity, context, screen metrics, storage directories, mainHandler, a
 * shared toast and the language flag) plus helpers that use it. Text helpers take a Japanese and
 * an English string and pick one by useEnglish. View work is either posted to mainHandler or, in
 * showChoiceDialog, posted and then waited on. Settings persist as key-line/value-line pairs in an
 * app-private file, written by saveSettings and read by loadSettings. appContext, activity and
 * resources must be assigned before the helpers that use them run.
 */
package strand.app.camera_mini;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public final class MiniCameraUtils {
    static boolean debugMode;
    public static boolean ready;
    static boolean verbose;
    /** Set once the convert screen has been shown. */
    static boolean convertScreenShown;

    public static int screenWidth;

    public static Activity activity;
    public static Context appContext;
    public static AlertDialog dialog;

    public static int screenHeight;
    public static int screenLongSide;
    public static int buttonSize;
    public static int screenSize;

    public static Resources resources;
    private static int rngState1 = 362436069;
    private static int rngState2 = 521288629;
    private static int rngState3 = 88675123;
    private static int rngState4 = 123456789;

    /* Language toggle — true = English UI, false = Japanese UI */
    public static boolean useEnglish = true;

    /**
     * Computed at class load and creates no directories. setRootDirectory replaces all four paths.
     */
    public static String rootDir = Environment.getExternalStorageDirectory().toString()
            + "/MinitureCamera";
    public static String tmpDir = rootDir + "/tmp";
    public static String captureDir = rootDir + "/capture";
    public static String dataDir = rootDir + "/data";

    public static FrameLayout rootLayout;
    /**
     * new Handler() binds to the Looper of the thread that initializes this class, which is where
     * posted dialogs and toasts run.
     */
    public static Handler mainHandler = new Handler();
    static Toast toast;

    /* ========= Helpers ========= */

    static int chooseIntByLanguage(int jpValue, int enValue) {
        return useEnglish ? enValue : jpValue;
    }

    static String chooseStringByLanguage(String jp, String en) {
        return useEnglish ? en : jp;
    }

    /**
     * Blocks the caller, polling every 100 ms, until the dialog reports -1 for cancel, 0 positive
     * or 1 negative. On the thread running mainHandler's Looper it would never return, since the
     * posted dialog could not run.
     */
    public static int showChoiceDialog(String jpMsg, String enMsg, String positive,
                                       String enPositive, String negative, String enNegative) {
        int[] result  = new int[]{-1};
        boolean[] busy = new boolean[]{true};
        mainHandler.post(new ChoiceDialogRunnable(jpMsg, enMsg, positive, enPositive,
                negative, enNegative, result, busy));
        while (busy[0]) {
            try { Thread.sleep(100); } catch (InterruptedException ignored) { }
        }
        return result[0];
    }

    public static Bitmap loadBitmapResource(int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * When not granted, requests with code 1 and returns false at once. The answer arrives later
     * through the activity's permission callback, so callers check again.
     */
    public static boolean checkCameraPermission(Activity act, Context ctx) {
        if (ContextCompat.checkSelfPermission(ctx, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(act,
                    new String[]{Manifest.permission.CAMERA}, 1);
            return false;
        }
        return true;
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked, but read and write are requested together.
     */
    public static boolean checkStoragePermission(Activity act, Context ctx) {
        if (ContextCompat.checkSelfPermission(ctx, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(act,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
        return true;
    }

    /**
     * Each directory is created only if missing. mkdirs failures are not reported.
     */
    public static void setRootDirectory(String base) {
        rootDir = base + "/MinitureCamera";
        if (!new File(rootDir).exists()) new File(rootDir).mkdirs();
        tmpDir = rootDir + "/tmp";
        if (!new File(tmpDir).exists()) new File(tmpDir).mkdirs();
        captureDir = rootDir + "/capture";
        if (!new File(captureDir).exists()) new File(captureDir).mkdirs();
        dataDir = rootDir + "/data";
        if (!new File(dataDir).exists()) new File(dataDir).mkdirs();
    }

    /**
     * Needs appContext set. Returns false when there is no active network.
     */
    public static final boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) appContext.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            return cm.getActiveNetworkInfo().isConnected();
        }
        return false;
    }

    /**
     * Releases the camera and finishes the activity before System.exit(0) ends the process.
     */
    public static void exitApp() {
        CameraPreview.release();
        activity.finish();
        java.lang.System.exit(0);
    }

    private static void postToast(String msg) {
        mainHandler.post(new ToastRunnable(msg));
    }

    /**
     * Posting lets this be called from any thread.
     */
    public static void showToast(String jpMsg, String enMsg) {
        postToast(useEnglish ? enMsg : jpMsg);
    }

    /**
     * Unlike showToast, this touches the toast directly on the calling thread. A null message for
     * the chosen language shows nothing, and duration 0 is Toast.LENGTH_SHORT.
     */
    public static void showCenteredToast(String jpMsg, String enMsg) {
        String msg = useEnglish ? enMsg : jpMsg;
        if (msg == null) return;
        if (toast != null) {
            toast.setText(msg);
        } else {
            toast = Toast.makeText(appContext, msg, 0);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void sleepMillis(int ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

    /**
     * Rewrites setting.txt in app-private storage (mode 0 is MODE_PRIVATE). Write failures are
     * silently dropped.
     */
    public static void saveSettings() {
        try {
            FileOutputStream os = new ContextWrapper(appContext)
                    .openFileOutput("setting.txt", 0);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));

            // Keys must match those loadSettings tests for. Values are the fields' string forms.
            pw.write("flgE"); pw.println(); pw.write(""+useEnglish); pw.println();
            pw.write("play_fps");  pw.println(); pw.write(""+CameraPanel.defaultPlayRate);  pw.println();
            pw.write("rec_msec");  pw.println(); pw.write(""+CameraPanel.frameIntervalMs);   pw.println();
            pw.write("fps_rec");   pw.println(); pw.write(""+CameraPanel.fpsLabel);          pw.println();
            pw.write("hue_out");   pw.println(); pw.write(""+BlurFilter.highStrength);       pw.println();
            pw.write("hue_in");    pw.println(); pw.write(""+BlurFilter.lowStrength);        pw.println();
            pw.write("square");    pw.println(); pw.write(""+CameraPanel.squareOutput);      pw.println();
            pw.write("convert_old"); pw.println(); pw.write(""+CameraPanel.normalSpeed);    pw.println();

            pw.close();
        } catch (IOException ignored) { }
    }

    /**
     * Takes the line after each known key as its value and skips unknown lines. A missing file
     * leaves every field as it was. Boolean.valueOf makes anything but "true", in any case, false.
     * A non-integer value for an integer key throws NumberFormatException, which the IOException
     * catch does not handle.
     */
    public static void loadSettings() {
        try {
            FileInputStream is = new ContextWrapper(appContext).openFileInput("setting.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;

            while ((line = br.readLine()) != null) {
                if (line.equals("flgE")) {
                    line = br.readLine(); if (line != null) useEnglish = Boolean.valueOf(line);
                } else if (line.equals("play_fps")) {
                    line = br.readLine(); if (line != null) CameraPanel.defaultPlayRate  = Integer.valueOf(line);
                } else if (line.equals("rec_msec")) {
                    line = br.readLine(); if (line != null) CameraPanel.frameIntervalMs   = Integer.valueOf(line);
                } else if (line.equals("fps_rec")) {
                    line = br.readLine(); if (line != null) CameraPanel.fpsLabel          = new String(line);
                } else if (line.equals("hue_out")) {
                    line = br.readLine(); if (line != null) BlurFilter.highStrength        = Integer.valueOf(line);
                } else if (line.equals("hue_in")) {
                    line = br.readLine(); if (line != null) BlurFilter.lowStrength         = Integer.valueOf(line);
                } else if (line.equals("square")) {
                    line = br.readLine(); if (line != null) CameraPanel.squareOutput      = Boolean.valueOf(line);
                } else if (line.equals("convert_old")) {
                    line = br.readLine(); if (line != null) CameraPanel.normalSpeed      = Boolean.valueOf(line);
                }
            }
            br.close();
        } catch (IOException ignored) { }
    }

    /**
     * Uses the smaller axis ratio so the result fits inside w by h with its aspect kept. Example:
     * 400x200 into 100x100 gives sx 0.25 and sy 0.5, so scale 0.25 and a 100x50 bitmap. filter is
     * unboxed, so it must not be null.
     */
    public static Bitmap scaleBitmapToFit(Bitmap src, float w, float h, Boolean filter) {
        if (src == null) return null;
        Matrix matrix = new Matrix();
        int origW = src.getWidth(), origH = src.getHeight();
        float sx = w / origW, sy = h / origH;
        float scale = sx < sy ? sx : sy;
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(src, 0, 0, origW, origH, matrix, filter.booleanValue());
    }

    /**
     * Stretches each axis independently, so the aspect ratio may change.
     */
    public static Bitmap scaleBitmap(Bitmap src, float w, float h, Boolean filter) {
        if (src == null) return null;
        Matrix matrix = new Matrix();
        int origW = src.getWidth(), origH = src.getHeight();
        matrix.postScale(w / origW, h / origH);
        return Bitmap.createBitmap(src, 0, 0, origW, origH, matrix, filter.booleanValue());
    }
}
