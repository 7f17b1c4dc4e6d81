/*
 * Helpers shared by the app tests: start builds the activity the way the system would, and the
 * rest drive and inspect the app through Robolectric shadows. Views are found by one depth-first
 * walk, first, that the background, text and type lookups all share, so each returns the earliest
 * match in drawing order. idleUntil polls with real sleeps so worker threads can finish;
 * idleUntil(() -> true) is the idiom for a single drain of the main looper. The lookups read
 * static fields such as MiniCameraUtils.rootLayout and CameraPreview.camera, so they are only
 * usable after start.
 */
package strand.app.camera_mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import strand.app.camera_mini.standin.MediaStoreStandIn;

/**
 * The host's part of the start: registers the MediaStore stand-in and one back camera, grants the
 * permissions a user grants, builds MainActivity and lets its posted work run.
 */
final class AppHost {

    /**
     * The default start grants the camera and both storage permissions, so the camera screen opens
     * at once.
     */
    static MainActivity start() {
        return start(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The start with only the given permissions granted. */
    static MainActivity start(String... granted) {
        // Registers MediaStoreStandIn under the media authority, so the app's MediaStore queries
        // are answered by it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Id 0 is the only camera at start; tests that need a second camera add id 1 themselves,
        // and the camera switch test relies on there being just one before that.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // setup drives the activity through create, start, resume and visible, so MainActivity's
        // startup code has run before the checks below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app's handler ends the process: the crash is printed first.
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        // Installed after setup, so a crash during setup reaches the app's handler without this
        // printing step.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> {
            crash.printStackTrace();
            app.uncaughtException(thread, crash);
        });
        // Robolectric's fake holder records callbacks but never calls them, so the preview would
        // not start without this; it is only done when the app has opened a camera.
        if (CameraPreview.camera != null) {
            surfaceCreated();
        }
        // Runs the work that the activity and the surface callbacks posted to the main thread
        // before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** What the system does when the preview surface is ready: tells its callbacks. */
    static void surfaceCreated() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(CameraPreview.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Runs the main looper until the condition holds, while workers run; fails after 60 s. */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Each pass drains the main looper, then sleeps 10 ms so worker threads get time and
            // post their results for the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            MiniCameraUtils.sleepMillis(10);
        }
        // One more drain after the condition holds runs whatever the last work posted; with a
        // condition that is already true this is a single drain, which the tests use after clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root, in drawing order, that the test accepts, or null. */
    static View first(View root, Predicate<View> test) {
        // Pre-order: a matching group is returned before its children are looked at, and children
        // are visited by index, the order they are drawn in.
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown view under root whose background was made from the named drawable, or null. */
    static View viewWithBackground(View root, String drawable) {
        // getCreatedFromResId is 0 for a drawable not loaded from a resource, and that check comes
        // first because asking the entry name of an invalid id throws; isShown also needs every
        // ancestor visible, so hidden buttons are not found.
        return first(root, view -> view.isShown() && view.getBackground() != null
                && shadowOf(view.getBackground()).getCreatedFromResId() > 0
                && view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId()).equals(drawable));
    }

    /** The first text view under root whose text starts with prefix, or null. */
    static TextView textView(View root, String prefix) {
        return (TextView) first(root, view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix));
    }

    /** The showing alert dialog whose message or title is the text, or null. */
    static AlertDialog dialogSays(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message or title into the text null instead of
            // throwing, so a dialog with only a title still compares.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Waits for the showing alert dialog whose message or title is the text. */
    static AlertDialog waitForDialog(String text) {
        idleUntil(() -> dialogSays(text) != null);
        // Looked up again because idleUntil returns nothing.
        return dialogSays(text);
    }

    /** Clicks the view in the showing dialog whose text starts with the prefix. */
    static void clickText(Dialog dialog, String prefix) {
        // A missing text gives null and a NullPointerException here, which fails the test at the
        // click.
        textView(dialog.getWindow().getDecorView(), prefix).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view a dialog was built with. */
    static View contentOf(Dialog dialog) {
        // AlertDialog puts the view given to setView inside the frame with id android.R.id.custom,
        // so that frame's first child is the view.
        return ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    /** The first view of the type under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // type.cast passes null through, so a missing view returns null rather than throwing.
        return type.cast(first(root, type::isInstance));
    }

    /** The content URI that the started share chooser offers, checked to be the app's FileProvider's. */
    static Uri sharedStream(String type) {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT; type and stream are checked
        // on that inner intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("strand.app.camera_mini.fileprovider", stream.getAuthority());
        return stream;
    }

    /** How many rows of the MediaStore table hold the path. */
    static int mediaRows(Uri table, String path) {
        // The selection matches the _data column against the path as a bound argument;
        // try-with-resources closes the cursor.
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                table, null, "_data = ?", new String[]{path}, null)) {
            return rows.getCount();
        }
    }

    /** A finger down and up in the middle of the view. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and the view's centre in its own coordinates, so the
        // view sees a plain tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sum of the squared steps between neighbouring pixels' green in the rows: how sharp they are. */
    static long sharpness(Bitmap bitmap, int top, int bottom) {
        long sum = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 1; x < bitmap.getWidth(); x++) {
                // Shifting right by 8 and masking with 0xFF takes the green byte of an ARGB
                // colour; for greens 100 then 130 the step of 30 adds 900, so one hard edge weighs
                // more than several gentle ones.
                int step = ((bitmap.getPixel(x, y) >> 8) & 0xFF) - ((bitmap.getPixel(x - 1, y) >> 8) & 0xFF);
                sum += step * step;
            }
        }
        return sum;
    }

    /** With horizontal guides round the middle, the band keeps its edges and the top margin loses them. */
    static void assertMiniature(Bitmap original, Bitmap converted) {
        int height = original.getHeight();
        // For a height of 400 the band is rows 180 to 219 and the margin rows 0 to 39; the
        // converted band must keep more than half the original's sharpness, the margin less than a
        // third.
        assertTrue(sharpness(converted, height * 9 / 20, height * 11 / 20) * 2 > sharpness(original, height * 9 / 20, height * 11 / 20));
        assertTrue(sharpness(converted, 0, height / 10) * 3 < sharpness(original, 0, height / 10));
    }

    /** The picker's toolbar icon with the id (0 back, 1 up, 4 close, 6 sort, 7 mode). */
    static View toolbarIcon(int id) {
        // The picker is taken to be the last child added to the root, with its toolbar as the
        // picker's second child; only ImageViews there are matched by id.
        ViewGroup picker = (ViewGroup) MiniCameraUtils.rootLayout.getChildAt(MiniCameraUtils.rootLayout.getChildCount() - 1);
        ViewGroup toolbar = (ViewGroup) picker.getChildAt(1);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageView && toolbar.getChildAt(i).getId() == id) {
                return toolbar.getChildAt(i);
            }
        }
        return null;
    }
}
