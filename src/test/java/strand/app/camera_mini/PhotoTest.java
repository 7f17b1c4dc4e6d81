/*
 * Drives the photo side of the app: each test starts it through AppHost, taps controls found by
 * their background drawable name, waits for background work, then checks views, toasts, dialogs
 * and files. The helpers meet at the convert screen. button finds controls under
 * MiniCameraUtils.rootLayout, waitForResult waits for a finished conversion, and shown and
 * original read the converted bitmap and the tmp.dat source. Tests set static fields such as
 * CameraPanel.normalSpeed or resizeEnabled before a shot, so those values must be in place before
 * the shot they are meant to affect.
 */
package strand.app.camera_mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class PhotoTest {

    /**
     * The tests read a null result as the control being absent, as after leaving the convert
     * screen.
     */
    private static View button(String drawable) {
        return AppHost.viewWithBackground(MiniCameraUtils.rootLayout, drawable);
    }

    /** Waits until the convert screen shows a finished conversion. */
    private static void waitForResult() {
        // A finished conversion needs all three: the save button exists, it is enabled, and the
        // ImageView in its parent holds a drawable.
        AppHost.idleUntil(() -> button("btn_save_e") != null && button("btn_save_e").isEnabled()
                && AppHost.find((View) button("btn_save_e").getParent(), ImageView.class).getDrawable() != null);
    }

    private static void shoot() {
        button("btn_camera_h").performClick();
        waitForResult();
    }

    /** The picture the convert screen shows. */
    private static Bitmap shown() {
        // The picture comes from the ImageView in the save button's parent and is cast to
        // BitmapDrawable, so any other drawable type there would throw.
        ImageView image = AppHost.find((View) button("btn_save_e").getParent(), ImageView.class);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static Bitmap original() {
        // decodeFile returns null when tmp.dat is missing or is not an image.
        return BitmapFactory.decodeFile(MiniCameraUtils.tmpDir + "/tmp.dat");
    }

    @Test
    public void takesAPictureAndShowsItAsAMiniature() {
        AppHost.start();
        button("btn_camera_h").performClick();
        // Right after the shutter, the newest child of the root layout is the busy overlay with an
        // animated image; it is read before waiting because it is removed once the result shows.
        ViewGroup overlay = (ViewGroup) MiniCameraUtils.rootLayout.getChildAt(MiniCameraUtils.rootLayout.getChildCount() - 1);
        assertTrue(AppHost.find(overlay, ImageView.class).getDrawable() instanceof AnimationDrawable);
        waitForResult();
        // A null parent proves the overlay was detached from the layout, not just hidden.
        assertNull(overlay.getParent());
        Bitmap original = original();
        assertEquals(CameraPreview.pictureSize[0], original.getWidth());
        AppHost.assertMiniature(original, shown());
    }

    @Test
    public void refusesToShootWithoutNetworkOrStoragePermission() {
        AppHost.start();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Counted first, so the end can prove that neither refused shot added a screen.
        int screens = MiniCameraUtils.rootLayout.getChildCount();
        // With no active network, the first shot fails the network check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        button("btn_camera_h").performClick();
        assertEquals("Need Net permission", ShadowToast.getTextOfLatestToast());
        // Network restored, so the second refusal can only come from the denied storage
        // permission.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        button("btn_camera_h").performClick();
        assertEquals("Need strage permission", ShadowToast.getTextOfLatestToast());
        // An already-true condition gives posted work one pass before the counts are checked.
        AppHost.idleUntil(() -> true);
        assertEquals(screens, MiniCameraUtils.rootLayout.getChildCount());
        // No tmp.dat proves that neither refusal reached the capture.
        assertFalse(new File(MiniCameraUtils.tmpDir, "tmp.dat").exists());
    }

    @Test
    public void saveWritesARegisteredJpegAndReturnsToTheCamera() {
        AppHost.start();
        shoot();
        button("btn_save_e").performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Saved names are eight digits, a dash, six digits and .jpg. The filter ignores other
        // files, and exactly one must match after one save.
        File[] saved = new File(MiniCameraUtils.rootDir).listFiles((dir, name) -> name.matches("\\d{8}-\\d{6}\\.jpg"));
        assertEquals(1, saved.length);
        assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
        // One MediaStore image row for the path shows the file was registered.
        assertEquals(1, AppHost.mediaRows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved[0].getPath()));
        assertNull(button("btn_save_e"));
        assertEquals(1, CameraPanel.mode);

        // The full-size save (resizing on, which the app leaves off) keeps the preview when the
        // source is gone.
        CameraPanel.resizeEnabled = true;
        shoot();
        // Deleting the source at CameraPanel.filePath forces the full-size save onto its fallback.
        new File(CameraPanel.filePath).delete();
        button("btn_save_e").performClick();
        // This save finishes asynchronously, so the test waits for mode 1 before reading the
        // toast.
        AppHost.idleUntil(() -> CameraPanel.mode == 1);
        assertEquals("Save preview image", ShadowToast.getTextOfLatestToast());
        for (File file : new File(MiniCameraUtils.rootDir).listFiles((dir, name) -> name.endsWith(".jpg"))) {
            assertNotNull(BitmapFactory.decodeFile(file.getPath()));
        }
    }

    @Test
    public void shareOffersTheMiniatureThroughTheFileProvider() {
        AppHost.start();
        shoot();
        // Sharing first writes the miniature to miniture.jpg in tmpDir; AppHost.sharedStream is
        // given the MIME type the share must carry.
        button("btn_share_e").performClick();
        assertNotNull(BitmapFactory.decodeFile(MiniCameraUtils.tmpDir + "/miniture.jpg"));
        AppHost.sharedStream("image/jpg");

        // With the source gone, the preview is shared.
        new File(CameraPanel.filePath).delete();
        button("btn_share_e").performClick();
        // The fallback share starts its activity later, so the test idles until one is queued.
        AppHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AppHost.sharedStream("image/jpg");
        assertNotNull(BitmapFactory.decodeFile(MiniCameraUtils.tmpDir + "/miniture.jpg"));
    }

    @Test
    public void settingsChangeTheNextConversionAndReshootRestoresTheGuides() {
        AppHost.start();
        // Set before the shot so reshoot can be seen restoring them.
        CameraPanel.verticalRatios = new float[]{0.3f, 0.7f};
        shoot();
        button("btn_setting_e").performClick();
        Dialog settings = MiniCameraUtils.dialog;
        // Tapping the degree row turns vertical on and replaces the guides with 0.4 and 0.6.
        AppHost.clickText(settings, " Degree: Horizontal");
        assertTrue(CameraPanel.vertical);
        assertArrayEquals(new float[]{0.4f, 0.6f}, CameraPanel.verticalRatios, 0);
        // A changed setting disables save and enables preview, since the shown picture no longer
        // matches the settings.
        assertFalse(button("btn_save_e").isEnabled());
        assertTrue(button("btn_preview_e").isEnabled());
        AppHost.clickText(settings, " Hue: Outdoor(55)");
        // Item 2 + 30 is chosen; the row then reads " Hue: 30".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2 + 30);
        assertNotNull(AppHost.textView(settings.getWindow().getDecorView(), " Hue: 30"));
        AppHost.clickText(settings, " Square: OFF");
        // Turning the guide off hides previewLayout without removing it.
        AppHost.clickText(settings, " Gide: ");
        assertFalse(CameraPanel.previewEnabled);
        assertEquals(View.INVISIBLE, CameraPanel.previewLayout.getVisibility());
        AppHost.clickText(settings, " (Close)");
        assertFalse(settings.isShowing());

        // Preview reconverts the same shot; with Square on, the result is as wide as it is high.
        button("btn_preview_e").performClick();
        waitForResult();
        assertEquals(shown().getWidth(), shown().getHeight());

        // Reshoot drops the convert screen and undoes the degree change: vertical off, the 0.3 and
        // 0.7 guides back, previewLayout under recordLayout again.
        button("btn_reshoot_e").performClick();
        assertNull(button("btn_save_e"));
        assertFalse(CameraPanel.vertical);
        assertArrayEquals(new float[]{0.3f, 0.7f}, CameraPanel.verticalRatios, 0);
        assertSame(CameraPanel.recordLayout, CameraPanel.previewLayout.getParent());
        assertEquals(1, CameraPanel.mode);
    }

    @Test
    public void debugModeComparesBothBlurPaths() {
        // Set before AppHost.start, so the app starts in debug mode and its menu has the
        // comparison row tapped below.
        MiniCameraUtils.debugMode = true;
        AppHost.start();
        button("btn_menu_e").performClick();
        // With compareMode on, the next conversion runs both blur paths and reports their times.
        AppHost.clickText(MiniCameraUtils.dialog, " 処理速度比較: false");
        assertTrue(BlurFilter.compareMode);
        shoot();
        AlertDialog timing = (AlertDialog) ShadowDialog.getLatestDialog();
        // Whole-number times, one per line, labelled new and old.
        assertTrue(String.valueOf(shadowOf(timing).getMessage()).matches("new = \\d+\nold = \\d+"));
        timing.dismiss();
        // Compare shares the preview button's image and is the last button of the convert screen.
        View compare = AppHost.viewWithBackground(MiniCameraUtils.rootLayout, "btn_preview_e");
        compare = ((ViewGroup) compare.getParent()).getChildAt(((ViewGroup) compare.getParent()).getChildCount() - 2);
        assertEquals(View.VISIBLE, compare.getVisibility());
        compare.performClick();
        // Compare opens a new dialog, so the test waits until the latest one is no longer the
        // dismissed timing dialog.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != timing);
        AppHost.assertMiniature(original(), shown());
    }

    @Test
    public void bothBlurPathsMakeAMiniatureAndHiSpeedFallsBackToNormal() throws Exception {
        AppHost.start();
        CameraPanel.normalSpeed = true;
        shoot();
        AppHost.assertMiniature(original(), shown());
        button("btn_reshoot_e").performClick();

        CameraPanel.normalSpeed = false;
        // The property makes the hi-speed path fail; clearing it in finally keeps it out of other
        // tests even if the shot throws.
        System.setProperty("renderscript.unavailable", "true");
        try {
            shoot();
        } finally {
            System.clearProperty("renderscript.unavailable");
        }
        // On that failure the app warns, turns normalSpeed on, stores it under convert_old in
        // setting.txt and still converts on the normal path.
        assertEquals("Can not Hi-speed.\nChange normal mode.", ShadowToast.getTextOfLatestToast());
        assertTrue(CameraPanel.normalSpeed);
        assertTrue(new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "setting.txt").toPath()))
                .contains("convert_old\ntrue"));
        AppHost.assertMiniature(original(), shown());
    }

    @Test
    public void colourBoostFollowsTheSaturationFactor() {
        AppHost.start();
        CameraPanel.normalSpeed = true;
        // A flat colour stays the same under any averaging, so only contrast and saturation move
        // the sampled pixel.
        Bitmap flat = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.rgb(100, 150, 200));
        // The filter runs on its own thread; the test idles until that thread ends before reading
        // the pixel.
        Thread blur = new Thread(() -> BlurFilter.applyBlurDefault(flat, new Rect(0, 10, 40, 30), false, false));
        blur.start();
        AppHost.idleUntil(() -> !blur.isAlive());
        // Contrast gives (89, 159, 229); the indoor factor 1 + 15 / 50 = 1.3 pushes it from its luma.
        int pixel = flat.getPixel(20, 20);
        assertEquals(72, Color.red(pixel), 2);
        assertEquals(163, Color.green(pixel), 2);
        assertEquals(254, Color.blue(pixel), 2);
    }

    @Test
    public void cancellingTheConversionReturnsToTheCamera() {
        AppHost.start();
        // The largest picture, so the conversion lasts until the cancel.
        button("btn_size_e").performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(CameraPreview.pictureSizes.size() - 1);
        button("btn_camera_h").performClick();
        // The progress dialog counts as ready once it shows a cancel label.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && AppHost.textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "cancel") != null);
        AppHost.clickText(ShadowDialog.getLatestDialog(), "cancel");
        AppHost.idleUntil(() -> CameraPanel.mode == 1);
        assertNull(button("btn_save_e"));
    }

    @Test
    public void snapshotShowsABlurredPreviewFrameExceptWhileRecording() throws Exception {
        AppHost.start();
        // In video mode the shutter shows a dialog with one blurred preview frame.
        button("btn_cam_video1_e").performClick();
        button("btn_camera_h").performClick();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppHost.find(AppHost.contentOf(ShadowDialog.getLatestDialog()), ImageView.class) != null);
        Dialog snapshot = ShadowDialog.getLatestDialog();
        ImageView image = AppHost.find(AppHost.contentOf(snapshot), ImageView.class);
        Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The expected image is inputImage at preview size, scaled to the frame's size so both
        // bitmaps match pixel for pixel.
        AppHost.assertMiniature(Bitmap.createScaledBitmap(strand.app.camera_mini.standin.CameraStandIn.inputImage(
                CameraPreview.previewSize[0], CameraPreview.previewSize[1]), frame.getWidth(), frame.getHeight(), true), frame);
        image.performClick();
        assertFalse(snapshot.isShowing());

        // With the storage full, the JPEG is not written and nothing is shown.
        File temp = new File(MiniCameraUtils.tmpDir, "one_shoot.dat");
        temp.delete();
        // A link to /dev/full, where every write fails for lack of space.
        Files.createSymbolicLink(temp.toPath(), new File("/dev/full").toPath());
        button("btn_camera_h").performClick();
        // Nothing signals the failed write, so the test idles two seconds of wall time.
        long end = System.currentTimeMillis() + 2000;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
        // The latest dialog is still the closed snapshot, so nothing new was shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull("the app went on", CameraPreview.camera);
        temp.delete();

        // While btn_rec is checked, the shutter only toasts; the second click stops recording.
        button("btn_rec").performClick();
        button("btn_camera_h").performClick();
        assertEquals("now Rec", ShadowToast.getTextOfLatestToast());
        button("btn_rec").performClick();
    }

    private static TextView waitForLabel(String text) {
        // A width above zero means the label has been laid out before it is tapped.
        AppHost.idleUntil(() -> AppHost.textView(MiniCameraUtils.rootLayout, text) != null
                && AppHost.textView(MiniCameraUtils.rootLayout, text).getWidth() > 0);
        return AppHost.textView(MiniCameraUtils.rootLayout, text);
    }

    @Test
    public void loadsAnImageChosenInTheFilePicker() throws Exception {
        AppHost.start();
        Bitmap picture = strand.app.camera_mini.standin.CameraStandIn.inputImage(200, 100);
        // A loadable 200×100 JPEG, beside bad.jpg, three bytes that cannot decode.
        try (FileOutputStream out = new FileOutputStream(MiniCameraUtils.rootDir + "/pic.jpg")) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Files.write(new File(MiniCameraUtils.rootDir, "bad.jpg").toPath(), new byte[]{1, 2, 3});

        button("btn_load_img_e").performClick();
        waitForLabel("pic.jpg");
        // Icon 6 opens the sort dialog; " Decend" sets sortOrder to 2, applied asynchronously.
        AppHost.tap(AppHost.toolbarIcon(6));
        AppHost.clickText(ShadowDialog.getLatestDialog(), " Decend");
        AppHost.idleUntil(() -> FilePicker.sortOrder == 2);
        AppHost.tap(AppHost.toolbarIcon(7));
        AppHost.clickText(ShadowDialog.getLatestDialog(), " Filer");
        // Round trip: data opens dataDir, icon 1 returns to rootDir, capture opens captureDir,
        // icon 0 returns to rootDir.
        AppHost.tap(waitForLabel("data"));
        waitForLabel(MiniCameraUtils.dataDir);
        AppHost.tap(AppHost.toolbarIcon(1));
        waitForLabel(MiniCameraUtils.rootDir);
        AppHost.tap(waitForLabel("capture"));
        waitForLabel(MiniCameraUtils.captureDir);
        AppHost.tap(AppHost.toolbarIcon(0));
        waitForLabel(MiniCameraUtils.rootDir);
        // A refresh of a folder that is gone shows its parent.
        AppHost.tap(waitForLabel("capture"));
        // The data label disappearing proves the capture folder is listed. File.delete then
        // succeeds only because that folder is empty.
        AppHost.idleUntil(() -> AppHost.textView(MiniCameraUtils.rootLayout, "data") == null);
        assertTrue(new File(MiniCameraUtils.captureDir).delete());
        AppHost.tap(AppHost.toolbarIcon(2));
        waitForLabel("data");
        // The fallback shows icons; back to the list for the next opening.
        AppHost.tap(AppHost.toolbarIcon(5));
        assertEquals(0, FilePicker.viewMode);
        // Icon 4 closes the picker without a choice, leaving camera mode 1 and no convert screen.
        AppHost.tap(AppHost.toolbarIcon(4));
        AppHost.idleUntil(() -> !FilePicker.running);
        assertEquals(1, CameraPanel.mode);
        assertNull(button("btn_save_e"));

        button("btn_load_img_e").performClick();
        TextView bad = waitForLabel("bad.jpg");
        AppHost.tap(bad);
        AppHost.idleUntil(() -> "Cannot load image".equals(ShadowToast.getTextOfLatestToast()));

        button("btn_load_img_e").performClick();
        TextView label = waitForLabel("pic.jpg");
        ViewGroup row = (ViewGroup) label.getParent();
        // The view just before the label in its row is tapped, then select; the loaded image
        // becomes tmp.dat at its own 200×100 size.
        AppHost.tap(row.getChildAt(row.indexOfChild(label) - 1));
        AppHost.clickText(ShadowDialog.getLatestDialog(), "select");
        waitForResult();
        assertEquals(200, original().getWidth());
        assertEquals(100, original().getHeight());
    }
}
