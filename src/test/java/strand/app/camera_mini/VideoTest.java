/*
 * Exercises recording into frame folders and the two lists that act on them. record puts the
 * camera in video mode at 4fps, records for just over a second and returns the "Now convert?"
 * dialog; each test chooses one of its buttons. folder then finds the single folder under
 * captureDir, and avi derives the converted file's path in rootDir from that folder's name.
 * openListRow reaches a list through the menu dialog and rename drives "Name change", so later
 * steps in a test depend on the folder and .avi made by earlier ones.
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

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class VideoTest {

    /** Video mode, 4fps from the FPS dialog, about a second of recording: the "Now convert?" dialog. */
    private static AlertDialog record() {
        AppHost.viewWithBackground(CameraPanel.recordLayout, "btn_cam_video1_e").performClick();
        AppHost.viewWithBackground(CameraPanel.recordLayout, "btn_fps_e").performClick();
        // Item 8 is the 4fps choice, which the @4fps folder suffix confirms.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(8);
        CheckBox rec = (CheckBox) AppHost.viewWithBackground(CameraPanel.recordLayout, "btn_rec");
        rec.performClick();
        long start = System.currentTimeMillis();
        // Just over 1.2 seconds at 4fps, about four or five frames.
        AppHost.idleUntil(() -> System.currentTimeMillis() - start > 1200);
        rec.performClick();
        return AppHost.waitForDialog("Now convert?");
    }

    private static File folder() {
        File[] folders = new File(MiniCameraUtils.captureDir).listFiles();
        // Exactly one folder, so each test depends on an empty captureDir and a single recording.
        assertEquals(1, folders.length);
        return folders[0];
    }

    private static String avi(File folder) {
        // The .avi keeps the folder's full name, @4fps included, but sits in rootDir.
        return MiniCameraUtils.rootDir + "/" + folder.getName() + ".avi";
    }

    /** Opens a list from the menu and taps its row. */
    private static void openListRow(String menuRow, String row) {
        AppHost.viewWithBackground(CameraPanel.recordLayout, "btn_menu_e").performClick();
        AppHost.clickText(MiniCameraUtils.dialog, " " + menuRow);
        AppHost.clickText(MiniCameraUtils.dialog, " " + row);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void recordsFramesAndDeleteRemovesThem() {
        AppHost.start();
        AlertDialog nowConvert = record();
        File folder = folder();
        assertTrue(folder.getName().endsWith("@4fps"));
        // The folder holds state.dat plus frames named from 1.frm, stored at preview size.
        assertTrue(new File(folder, "state.dat").isFile());
        Bitmap first = BitmapFactory.decodeFile(folder + "/1.frm");
        assertEquals(CameraPreview.previewSize[0], first.getWidth());
        assertEquals(CameraPreview.previewSize[1], first.getHeight());
        // Negative discards the recording: the folder is deleted.
        nowConvert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idleUntil(() -> !folder.exists());
    }

    @Test
    public void convertsTheFramesIntoABlurredAviAndDeletesTheOriginals() {
        AppHost.start();
        record().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File folder = folder();
        // Minus one leaves out state.dat; for example, state.dat and five frames give 6 − 1 = 5.
        int frames = folder.list().length - 1;
        AlertDialog deleteOriginals = AppHost.waitForDialog("Delete the original data?");
        // While the app asks about the originals, every other dialog shown so far must already be
        // closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog == deleteOriginals || !dialog.isShowing());
        }
        String avi = avi(folder);
        assertTrue(EncodeState.isAviFile(avi));
        assertEquals(frames, EncodeState.getFrameCount(avi));
        assertArrayEquals(CameraPreview.previewSize, EncodeState.getFrameSize(avi));
        // The .avi plays at 24 while its rate text keeps the 4fps recording rate.
        assertEquals(24, EncodeState.getFrameRate(avi));
        assertEquals("4fps", EncodeState.getFrameRateText(avi));
        Bitmap frame = BitmapFactory.decodeFile(folder + "/1.frm");
        Bitmap converted = EncodeState.getThumbnail(avi);
        AppHost.assertMiniature(frame, converted);
        // One MediaStore video row shows the .avi was registered.
        assertEquals(1, AppHost.mediaRows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, avi));
        deleteOriginals.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> !folder.exists());
    }

    @Test
    public void beforeConvertListShowsPlaysAndAdjustsAFolder() {
        AppHost.start();
        // Neutral keeps the frames unconverted, listed under "before convert movie list".
        record().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        File folder = folder();
        int frames = folder.list().length - 1;
        // Copied to prove later that the detail dialog left the guides unchanged.
        float[] guides = CameraPanel.verticalRatios.clone();
        openListRow("before convert movie list", folder.getName());
        Dialog detail = latestDialog();
        TextView info = AppHost.textView(detail.getWindow().getDecorView(), "Play:");
        // The info line holds the play rate, the recording rate with the frame count, the frame
        // size and the hue.
        assertEquals("Play:24fps / Rec:4fps (" + frames + "frames) / 320x240 / Hue:55", info.getText().toString());
        ImageView image = AppHost.find(AppHost.contentOf(detail), ImageView.class);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        image.performClick();
        TextView counter = AppHost.textView(detail.getWindow().getDecorView(), " 1 ");
        // Tapping the image plays the frames; the counter must reach the frame count.
        AppHost.idleUntil(() -> counter.getText().toString().trim().equals(String.valueOf(frames)));

        AppHost.clickText(detail, "Speed change");
        // Item 21 sets playback to 10fps.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(21);
        assertEquals("Play:10fps / Rec:4fps (" + frames + "frames) / 320x240 / Hue:55", info.getText().toString());
        AppHost.clickText(detail, "Setting");
        Dialog settings = latestDialog();
        AppHost.clickText(settings, " Square: OFF");
        AppHost.clickText(settings, " (Close)");
        // Square turned on in the folder's settings appends " / Square".
        assertEquals("Play:10fps / Rec:4fps (" + frames + "frames) / 320x240 / Hue:55 / Square", info.getText().toString());

        AppHost.viewWithBackground(detail.getWindow().getDecorView(), "btn_preview_e").performClick();
        // The wait holds until preview's dialog is latest, showing, and holds a bitmap.
        AppHost.idleUntil(() -> latestDialog() != detail && latestDialog().isShowing()
                && AppHost.find(AppHost.contentOf(latestDialog()), ImageView.class) != null
                && AppHost.find(AppHost.contentOf(latestDialog()), ImageView.class).getDrawable() instanceof BitmapDrawable);
        Dialog blurred = latestDialog();
        ImageView blurredImage = AppHost.find(AppHost.contentOf(blurred), ImageView.class);
        Bitmap square = ((BitmapDrawable) blurredImage.getDrawable()).getBitmap();
        assertEquals(square.getWidth(), square.getHeight());
        blurredImage.performClick();
        assertFalse(blurred.isShowing());

        AppHost.clickText(detail, "Close");
        assertFalse(detail.isShowing());
        // Close reattaches previewLayout under recordLayout.
        assertSame(CameraPanel.recordLayout, CameraPanel.previewLayout.getParent());
        assertArrayEquals(guides, CameraPanel.verticalRatios, 0);
    }

    @Test
    public void beforeConvertListConvertsAsksBeforeOverwritingAndDeletes() {
        AppHost.start();
        record().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        File folder = folder();
        openListRow("before convert movie list", folder.getName());
        AppHost.clickText(latestDialog(), "Convert");
        // Negative keeps the frames, so the folder can be converted again.
        AppHost.waitForDialog("Delete the original data?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        String avi = avi(folder);
        assertTrue(EncodeState.isAviFile(avi));
        // The modification time later shows whether the .avi was rewritten.
        long converted = new File(avi).lastModified();

        openListRow("before convert movie list", folder.getName());
        AppHost.clickText(latestDialog(), "Convert");
        // Declining the overwrite must leave the .avi untouched.
        AppHost.waitForDialog("Exist same name.\nOverwrite?\n" + avi).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idleUntil(() -> true);
        assertEquals(converted, new File(avi).lastModified());

        openListRow("before convert movie list", folder.getName());
        AppHost.clickText(latestDialog(), "Delete");
        AppHost.waitForDialog("Delete ok?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> !folder.exists());
        // With its only folder deleted, the list is empty and toasts.
        assertEquals("Video not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void movieListPlaysChangesSpeedSharesRenamesAndDeletes() throws Exception {
        AppHost.start();
        record().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File folder = folder();
        AppHost.waitForDialog("Delete the original data?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String avi = avi(folder);
        int frames = EncodeState.getFrameCount(avi);
        // The copy gives the list a second entry for the rename steps once the original is
        // deleted.
        Files.copy(new File(avi).toPath(), new File(MiniCameraUtils.rootDir, "copy.avi").toPath());

        openListRow("Make movie list", folder.getName());
        Dialog detail = latestDialog();
        TextView info = AppHost.textView(detail.getWindow().getDecorView(), "Play:");
        // Converted entries show no hue part, unlike the before-convert list.
        assertEquals("Play:24fps / Rec:4fps (" + frames + "frames) / 320x240", info.getText().toString());
        ImageView image = AppHost.find(AppHost.contentOf(detail), ImageView.class);
        assertNotNull(image.getDrawable());
        image.performClick();
        TextView counter = AppHost.textView(detail.getWindow().getDecorView(), " 1 ");
        AppHost.idleUntil(() -> counter.getText().toString().trim().equals(String.valueOf(frames)));

        AppHost.clickText(detail, "Speed change");
        shadowOf((AlertDialog) latestDialog()).clickOnItem(21);
        // Speed change rewrites the .avi's frame rate, not just the label.
        assertEquals(10, EncodeState.getFrameRate(avi));
        assertEquals("Play:10fps / Rec:4fps (" + frames + "frames) / 320x240", info.getText().toString());

        AppHost.clickText(detail, "Share");
        AppHost.sharedStream("video/avi");

        AppHost.clickText(detail, "Delete");
        AppHost.waitForDialog("Delete ok?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> !new File(avi).exists());
        assertNull(AppHost.textView(MiniCameraUtils.dialog.getWindow().getDecorView(), " " + folder.getName()));

        AppHost.clickText(MiniCameraUtils.dialog, " copy");
        Dialog copy = latestDialog();
        for (String refused : new String[]{"a/b", "a:b"}) {
            // Names with a slash or a colon are refused with a toast.
            rename(copy, refused);
            assertEquals("The character which can not be used is included", ShadowToast.getTextOfLatestToast());
        }
        new File(MiniCameraUtils.rootDir, "taken.avi").createNewFile();
        rename(copy, "taken");
        assertEquals("There is a file with the same name", ShadowToast.getTextOfLatestToast());
        // An empty name changes nothing and the detail dialog stays open.
        rename(copy, "");
        assertTrue(copy.isShowing());
        // Renaming moves copy.avi to moved.avi and updates its list row.
        rename(copy, "moved");
        assertTrue(EncodeState.isAviFile(MiniCameraUtils.rootDir + "/moved.avi"));
        assertFalse(new File(MiniCameraUtils.rootDir, "copy.avi").exists());
        assertNotNull(AppHost.textView(MiniCameraUtils.dialog.getWindow().getDecorView(), " moved"));

        AppHost.clickText(MiniCameraUtils.dialog, " moved");
        AppHost.clickText(latestDialog(), "Delete");
        AppHost.waitForDialog("Delete ok?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> !new File(MiniCameraUtils.rootDir, "moved.avi").exists());
        assertNull(AppHost.textView(MiniCameraUtils.dialog.getWindow().getDecorView(), " moved"));
    }

    private static void rename(Dialog detail, String name) {
        // The content view of "Change name" is the text field; the idle afterwards lets toasts and
        // list updates land.
        AppHost.clickText(detail, "Name change");
        AlertDialog dialog = AppHost.waitForDialog("Change name");
        ((TextView) AppHost.contentOf(dialog)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> true);
    }

    @Test
    public void reportsMissingAndUnsupportedVideosAndKeepsFramesOfACancelledConversion() throws Exception {
        AppHost.start();
        // With no videos, the list only toasts.
        openListRow("Make movie list", "");
        assertEquals("Video not found", ShadowToast.getTextOfLatestToast());
        MiniCameraUtils.dialog.dismiss();
        // Reset so the second check cannot pass on the first toast.
        ShadowToast.reset();
        openListRow("before convert movie list", "");
        assertEquals("Video not found", ShadowToast.getTextOfLatestToast());
        MiniCameraUtils.dialog.dismiss();

        // 300 zero bytes named .avi are listed but rejected.
        Files.write(new File(MiniCameraUtils.rootDir, "junk.avi").toPath(), new byte[300]);
        openListRow("Make movie list", "junk");
        assertEquals("Unsupported format", ShadowToast.getTextOfLatestToast());
        MiniCameraUtils.dialog.dismiss();

        record().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File folder = folder();
        // Counted with state.dat to compare after the cancel.
        int frames = folder.list().length;
        AppHost.idleUntil(() -> AppHost.textView(latestDialog().getWindow().getDecorView(), "cancel") != null);
        AppHost.clickText(latestDialog(), "cancel");
        // The cancel toasts, and once CameraPanel.busy clears, the delete question never appears
        // and the folder keeps every entry.
        AppHost.idleUntil(() -> "It saved until canceled.".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.idleUntil(() -> !CameraPanel.busy);
        assertNull(AppHost.dialogSays("Delete the original data?"));
        assertEquals(frames, folder.list().length);
    }
}
