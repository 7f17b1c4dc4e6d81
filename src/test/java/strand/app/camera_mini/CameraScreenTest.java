/*
 * Runs the camera screen end to end through AppHost, each test in its own sandbox from AppRunner,
 * finding buttons by the drawable their background came from and reading results from static
 * fields of CameraPanel, CameraPreview and MiniCameraUtils. Touches go as raw MotionEvents to the
 * divider or the focus layer, and dialog choices go through Robolectric's dialog shadows. A second
 * AppHost.start stands for a restart: static fields survive within the sandbox, so tests reset
 * them by hand, leaving the saved file as the only source for the checked values.
 */
package strand.app.camera_mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import strand.app.camera_mini.standin.CameraStandIn;

@RunWith(AppRunner.class)
public class CameraScreenTest {

    /**
     * Drawable entry names of the eight buttons that the menu toggle hides and shows.
     */
    private static final String[] MENU_BUTTONS = {"btn_load_img_e", "btn_cam_video1_e", "btn_camera_e",
            "btn_outdoor_e", "btn_deg_h_e", "btn_gide_e", "btn_size_e", "btn_fps_e"};

    private static View button(String drawable) {
        return AppHost.viewWithBackground(MiniCameraUtils.rootLayout, drawable);
    }

    private static TextView sizeLabel() {
        // The size label is the first text under recordLayout that starts with a space, which both
        // the picture and the video label do.
        return AppHost.textView(CameraPanel.recordLayout, " ");
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same; the handlers only use the action and position.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Presses and releases a key. */
    private static void key(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // A condition that is already true makes idleUntil a single drain of the main looper.
        AppHost.idleUntil(() -> true);
    }

    @Test
    public void permissionScreenOpensTheCameraOnceItIsGranted() {
        // Started without the camera permission, so no record layout exists until the permission
        // screen succeeds.
        AppHost.start(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(CameraPanel.recordLayout);
        TextView start = AppHost.textView(MiniCameraUtils.rootLayout, "Start Camera");
        View screen = (View) start.getParent();
        // The first click, still without the permission, shows the settings hint on the same
        // screen and opens no camera.
        start.performClick();
        assertNotNull(AppHost.textView(screen, "App setting ON for Use camera."));
        assertNull(CameraPanel.recordLayout);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start.performClick();
        // Once granted, the click removes the permission screen from its parent and the camera
        // buttons appear.
        assertNull(screen.getParent());
        assertNotNull(button("btn_camera_h"));
    }

    @Test
    public void menuToggleHidesAndShowsTheEightButtons() {
        AppHost.start();
        button("btn_menu_hide").performClick();
        for (String name : MENU_BUTTONS) {
            assertNull(name, button(name));
        }
        button("btn_menu_show").performClick();
        for (String name : MENU_BUTTONS) {
            assertNotNull(name, button(name));
        }
    }

    @Test
    public void guideLinesDragWithinTheirBoundsAndInOrder() {
        AppHost.start();
        View divider = CameraPanel.previewLayout.getChildAt(0);
        // A ratio r sits at (screenHeight - preview) / 2 + r * preview; with a screen 800 high and
        // a preview 600 high, 0.4 lands at 100 + 240 = 340.
        int preview = CameraPreview.previewSize[1];
        int line0 = (MiniCameraUtils.screenHeight - preview) / 2 + (int) (0.4f * preview);
        touch(divider, MotionEvent.ACTION_DOWN, 10, line0);
        // Dragging far past the top clamps the first line at ratio 0.1.
        touch(divider, MotionEvent.ACTION_MOVE, 10, line0 - 1000);
        assertEquals(0.1f, CameraPanel.verticalRatios[0], 0);
        // Dragging far down stops it at 0.89, 0.01 before the second line at 0.9, so the lines
        // never cross.
        touch(divider, MotionEvent.ACTION_MOVE, 10, line0 + 1000);
        touch(divider, MotionEvent.ACTION_UP, 10, line0 + 1000);
        AppHost.idleUntil(() -> true);
        assertEquals(0.89f, CameraPanel.verticalRatios[0], 0);
        assertEquals(0.9f, CameraPanel.verticalRatios[1], 0.0001f);

        // The second handler, under the guides, takes the first line it sees within 10 px.
        View focusLayer = AppHost.textView(CameraPanel.recordLayout, "Set the focus");
        // The touch lands on the first line's new place; the asserts show it is that line, not the
        // second, that is moved back to 0.1.
        int line = (MiniCameraUtils.screenHeight - preview) / 2 + (int) (0.89f * preview);
        touch(focusLayer, MotionEvent.ACTION_DOWN, 10, line);
        touch(focusLayer, MotionEvent.ACTION_MOVE, 10, line - 1000);
        touch(focusLayer, MotionEvent.ACTION_UP, 10, line - 1000);
        AppHost.idleUntil(() -> true);
        assertEquals(0.1f, CameraPanel.verticalRatios[0], 0);
        assertEquals(0.9f, CameraPanel.verticalRatios[1], 0.0001f);
        // Read from the current ratio so the touch lands on the second line; dragging it up stops
        // at 0.11, 0.01 under the first line.
        int line1 = (MiniCameraUtils.screenHeight - preview) / 2 + (int) (CameraPanel.verticalRatios[1] * preview);
        touch(focusLayer, MotionEvent.ACTION_DOWN, 10, line1);
        touch(focusLayer, MotionEvent.ACTION_MOVE, 10, line1 - 1000);
        touch(focusLayer, MotionEvent.ACTION_UP, 10, line1 - 1000);
        assertEquals(0.11f, CameraPanel.verticalRatios[1], 0);
        assertEquals(0.1f, CameraPanel.verticalRatios[0], 0.0001f);
        // Moving a line requests no autofocus; only the tap below does.
        assertFalse(((ShadowCamera) shadowOf(CameraPreview.camera)).hasRequestedAutoFocus());

        // A tap away from the lines focuses there.
        touch(focusLayer, MotionEvent.ACTION_DOWN, 10, line1 + 100);
        // 100 px below the second line is away from both lines, so the touch counts as a tap that
        // focuses.
        touch(focusLayer, MotionEvent.ACTION_UP, 10, line1 + 100);
        assertTrue(((ShadowCamera) shadowOf(CameraPreview.camera)).hasRequestedAutoFocus());
    }

    @Test
    public void tapFocusesOnTheTouchedSpotAndACameraSwitchEndsAPendingFocus() {
        AppHost.start();
        Camera.Parameters parameters = CameraPreview.camera.getParameters();
        // With one supported focus area the tap sets a focus area, which the assertion compares
        // with the first of CameraStandIn.focusedAreas.
        parameters.set("max-num-focus-areas", 1);
        CameraPreview.camera.setParameters(parameters);
        View focusLayer = AppHost.textView(CameraPanel.recordLayout, "Set the focus");
        touch(focusLayer, MotionEvent.ACTION_DOWN, 10, 10);
        touch(focusLayer, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(CameraPreview.camera.getParameters().getFocusAreas().get(0).rect, CameraStandIn.focusedAreas.get(0).rect);

        // The switch releases the camera before it calls the focus back; focusing works again.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The second camera is added only now, so the switch has a camera to move to; the later
        // tap then checks focus on the newly opened camera.
        ShadowCamera.addCameraInfo(1, front);
        button("btn_camera_e").performClick();
        AppHost.idleUntil(() -> true);
        touch(focusLayer, MotionEvent.ACTION_DOWN, 10, 10);
        touch(focusLayer, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(((ShadowCamera) shadowOf(CameraPreview.camera)).hasRequestedAutoFocus());
    }

    @Test
    public void guideOrientationAndLightButtonsSwitch() {
        AppHost.start();
        // Ratios set by hand so that the reset on rotation can be seen.
        CameraPanel.verticalRatios = new float[]{0.2f, 0.3f};
        button("btn_gide_e").performClick();
        assertEquals(View.INVISIBLE, CameraPanel.previewLayout.getVisibility());
        button("btn_gide_e").performClick();
        assertEquals(View.VISIBLE, CameraPanel.previewLayout.getVisibility());
        button("btn_deg_h_e").performClick();
        // Rotating resets both ratio pairs to 0.4 and 0.6 and swaps the rotation and camera
        // buttons for their vertical drawables.
        assertTrue(CameraPanel.vertical);
        assertArrayEquals(new float[]{0.4f, 0.6f}, CameraPanel.verticalRatios, 0);
        assertArrayEquals(new float[]{0.4f, 0.6f}, CameraPanel.horizontalRatios, 0);
        assertNotNull(button("btn_deg_v_e"));
        assertNotNull(button("btn_camera_v"));
        button("btn_outdoor_e").performClick();
        // The outdoor button switches to indoor, and the indoor button that replaces it switches
        // back.
        assertFalse(CameraPanel.outdoor);
        button("btn_indoor_e").performClick();
        assertTrue(CameraPanel.outdoor);
    }

    @Test
    public void sizeDialogsChangeTheCameraAndThePictureSizeIsKeptForTheNextStart() {
        AppHost.start();
        button("btn_size_e").performClick();
        // Item 2 of the picture size list is 800x600 here, as the next asserts show, and the label
        // shows it padded with spaces.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        Camera.Size picture = CameraPreview.camera.getParameters().getPictureSize();
        assertEquals(800, picture.width);
        assertEquals(600, picture.height);
        assertEquals(" Picture: 800x600 ", sizeLabel().getText().toString());

        // In video mode the size list holds one row per preview size, and picking row 0 sets that
        // preview width.
        button("btn_cam_video1_e").performClick();
        button("btn_size_e").performClick();
        assertEquals(CameraPreview.previewSizes.size(), ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(CameraPreview.previewSizes.get(0)[0].intValue(), CameraPreview.camera.getParameters().getPreviewSize().width);
        assertTrue(sizeLabel().getText().toString().startsWith(" Video(8fps):"));

        // The next start is a new process, which reads the saved size.
        CameraPreview.previewSize = null;
        CameraPreview.savedWidth = CameraPreview.savedHeight = 0;
        AppHost.start();
        assertArrayEquals(new int[]{800, 600}, CameraPreview.pictureSize);
    }

    @Test
    public void cameraSwitchCyclesOnlyWithTwoCameras() {
        AppHost.start();
        // With one camera the switch leaves index 0.
        button("btn_camera_e").performClick();
        assertEquals(0, CameraPreview.cameraIndex);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // With the front camera added the switch opens camera 1, then cycles back to 0.
        button("btn_camera_e").performClick();
        assertEquals(1, CameraPreview.cameraIndex);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        button("btn_camera_e").performClick();
        assertEquals(0, CameraPreview.cameraIndex);
    }

    @Test
    public void fpsDialogSetsTheRecordIntervalAndLabel() {
        AppHost.start();
        button("btn_cam_video1_e").performClick();
        button("btn_fps_e").performClick();
        // Item 15 sets a 5000 ms interval, and its label becomes part of the size label's video
        // prefix.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(15);
        assertEquals(5000, CameraPanel.frameIntervalMs);
        assertEquals("1/5fps (5sec)", CameraPanel.fpsLabel);
        assertTrue(sizeLabel().getText().toString().startsWith(" Video(1/5fps (5sec)): "));
    }

    @Test
    public void menuOpensListsSettingsAboutAndAsksForStorage() throws Exception {
        // Only the camera is granted, so the storage rows are refused with a toast.
        MainActivity activity = AppHost.start(Manifest.permission.CAMERA);
        key(activity, KeyEvent.KEYCODE_MENU);
        AlertDialog menu = MiniCameraUtils.dialog;
        for (String row : new String[]{"Make movie list", "before convert movie list"}) {
            AppHost.clickText(menu, " " + row);
            assertEquals("Need access to the storage", ShadowToast.getTextOfLatestToast());
            // The refusal keeps the menu open, so the same dialog serves the next row.
            assertTrue(menu.isShowing());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An empty .avi file in rootDir is enough to be listed as movie.
        Files.write(new File(MiniCameraUtils.rootDir, "movie.avi").toPath(), new byte[0]);
        AppHost.clickText(menu, " Make movie list");
        assertNotNull(AppHost.textView(MiniCameraUtils.dialog.getWindow().getDecorView(), " movie"));
        MiniCameraUtils.dialog.dismiss();

        button("btn_menu_e").performClick();
        AppHost.clickText(MiniCameraUtils.dialog, " before convert movie list");
        // With storage granted the before-convert list still finds nothing and only shows a toast.
        assertEquals("Video not found", ShadowToast.getTextOfLatestToast());
        MiniCameraUtils.dialog.dismiss();

        button("btn_menu_e").performClick();
        AppHost.clickText(MiniCameraUtils.dialog, " Setting / 設定");
        assertNotNull(AppHost.textView(MiniCameraUtils.dialog.getWindow().getDecorView(), " (Language / 言語)"));
        MiniCameraUtils.dialog.dismiss();

        button("btn_menu_e").performClick();
        AppHost.clickText(MiniCameraUtils.dialog, " About app");
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(shadowOf(about).getMessage()).startsWith("This app is"));
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission requests made before
        }
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> true);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive and neutral buttons each start a VIEW intent, told apart by the end of
        // their URIs.
        assertTrue(store.getData().toString().endsWith("photomix_2"));
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.idleUntil(() -> true);
        store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().endsWith("camera_mini_pro"));
    }

    /** Choices in the settings dialog: the row, then the item or button. */
    private static void choose(String row, int item) {
        // The row text must match after the leading space, so each call depends on what the
        // previous choice left in the row labels.
        AppHost.clickText(MiniCameraUtils.dialog, " " + row);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Any negative item, -1 or -2 alike, presses the negative button instead of choosing an
        // item.
        if (item >= 0) {
            shadowOf(choice).clickOnItem(item);
        } else {
            choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        AppHost.idleUntil(() -> true);
    }

    @Test
    public void settingsAreSavedShownAgainAndReadAtTheNextStart() throws Exception {
        AppHost.start();
        button("btn_menu_e").performClick();
        AppHost.clickText(MiniCameraUtils.dialog, " Setting / 設定");
        // After item 21 the row reads 10fps; pressing negative on it keeps 10, as the saved file
        // shows.
        choose("Default play rate:24fps", 21);
        choose("Default play rate:10fps", -2);
        choose("Hue(outdoor):55", 70);
        choose("Hue(indoor)15", 5);
        choose("Output square: OFF", 0);
        // The negative button on the convert row switches it to Normal, as the row text then
        // shows.
        choose("Convert: Hi-speed", -1);
        assertNotNull(AppHost.textView(MiniCameraUtils.dialog.getWindow().getDecorView(), " Convert: Normal"));
        // Item 0 of the language choice switches the labels to Japanese and is saved as flgE
        // false.
        choose("(Language / 言語)", 0);
        assertNotNull(AppHost.textView(MiniCameraUtils.dialog.getWindow().getDecorView(), " 変換方法: 普通"));
        String saved = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "setting.txt").toPath()));
        // The file alternates key and value lines; this pins both the keys and their order, along
        // with the unchanged record values.
        assertEquals("flgE\nfalse\nplay_fps\n10\nrec_msec\n125\nfps_rec\n8fps\nhue_out\n70\nhue_in\n5\nsquare\ntrue\nconvert_old\ntrue\n", saved);

        // The next start is a new process with every value at its default.
        MiniCameraUtils.useEnglish = true;
        // Set back to the values before the choices, so each assert after the start proves the
        // value was read from setting.txt.
        CameraPanel.defaultPlayRate = 24;
        BlurFilter.highStrength = 55;
        BlurFilter.lowStrength = 15;
        CameraPanel.squareOutput = false;
        CameraPanel.normalSpeed = false;
        AppHost.start();
        assertFalse(MiniCameraUtils.useEnglish);
        assertEquals(10, CameraPanel.defaultPlayRate);
        assertEquals(70, BlurFilter.highStrength);
        assertEquals(5, BlurFilter.lowStrength);
        assertTrue(CameraPanel.squareOutput);
        assertTrue(CameraPanel.normalSpeed);
    }

    @Test
    public void exitsFromTheMenuOrAfterAskingOnBackAndBackStepsBackInThePicker() {
        MainActivity activity = AppHost.start();
        button("btn_load_img_e").performClick();
        // The width check waits for layout, since tap aims at the view's centre.
        AppHost.idleUntil(() -> AppHost.textView(MiniCameraUtils.rootLayout, "data") != null
                && AppHost.textView(MiniCameraUtils.rootLayout, "data").getWidth() > 0);
        AppHost.tap(AppHost.textView(MiniCameraUtils.rootLayout, "data"));
        // The tap opens the data entry, seen by the capture entry disappearing.
        AppHost.idleUntil(() -> AppHost.textView(MiniCameraUtils.rootLayout, "capture") == null);
        // The picker takes BACK while it waits for the user; until then a press is dropped.
        AppHost.idleUntil(() -> {
            key(activity, KeyEvent.KEYCODE_BACK);
            return AppHost.textView(MiniCameraUtils.rootLayout, "capture") != null;
        });
        assertNull(AppHost.dialogSays("Exit?"));
        // Icon 4 closes the picker, and FilePicker.running turning false marks it gone.
        AppHost.tap(AppHost.toolbarIcon(4));
        AppHost.idleUntil(() -> !FilePicker.running);

        key(activity, KeyEvent.KEYCODE_BACK);
        // Back outside the picker asks Exit?, and the negative answer keeps the activity running.
        AppHost.dialogSays("Exit?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idleUntil(() -> AppHost.dialogSays("Exit?") == null);
        assertFalse(activity.isFinishing());
        // Kept before the exit so its release can be checked afterwards.
        Camera camera = CameraPreview.camera;
        // checkPermission allows everything, including removing this manager in finally, while
        // checkExit turns System.exit into a SecurityException the test can catch, so the JVM
        // running the tests stays up.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            button("btn_menu_e").performClick();
            // Both the EXIT row and a positive answer to Exit? must reach System.exit with status
            // 0.
            assertExits(() -> AppHost.clickText(MiniCameraUtils.dialog, " (EXIT)"));
            key(activity, KeyEvent.KEYCODE_BACK);
            assertExits(() -> {
                AppHost.dialogSays("Exit?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            });
        } finally {
            System.setSecurityManager(null);
        }
        // Nothing in the app runs after the refused exit, so the camera was released and the
        // activity finished before System.exit was called.
        assertTrue(((ShadowCamera) shadowOf(camera)).isReleased());
        assertTrue(activity.isFinishing());
    }

    private static void assertExits(Runnable action) {
        // fail throws an AssertionError, not a SecurityException, so it escapes the catch and
        // fails the test when no exit is attempted.
        try {
            action.run();
            fail("the process goes on");
        } catch (SecurityException end) {
            assertEquals("exit 0", end.getMessage());
        }
    }
}
