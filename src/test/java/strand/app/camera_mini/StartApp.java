/*
 * Renders the started app's window into a bitmap the size of its decor view and prints a text
 * outline instead of asserting. print walks the visible view tree under the root layout; the test
 * then reports the picture and preview sizes and whether each ad container hangs directly under
 * the root layout.
 */
package strand.app.camera_mini;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app under Robolectric, writes a screenshot of its window to target/start.png and
 * prints what the screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.start();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must be laid out by the
        // time AppHost.start returns.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + root.getWidth() + "x" + root.getHeight() + ", screenshot in target/start.png");
        print(MiniCameraUtils.rootLayout);
        System.out.println("Picture size " + CameraPreview.pictureSize[0] + "x" + CameraPreview.pictureSize[1]
                + ", preview size " + CameraPreview.previewSize[0] + "x" + CameraPreview.previewSize[1]);
        System.out.println("Banner ad slot: " + (AdState.AdSlots.adContainer.getParent() == MiniCameraUtils.rootLayout)
                + ", icon ad slot: " + (AdState.AdSlots.iconContainer.getParent() == MiniCameraUtils.rootLayout));
    }

    private static void print(View view) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            // A button is named by the resource entry its background was created from; an id of
            // zero or less falls back to its text.
            int id = Shadows.shadowOf(view.getBackground()).getCreatedFromResId();
            System.out.println("Button " + (id > 0 ? view.getResources().getResourceEntryName(id) : ((Button) view).getText()));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && ((TextView) view).getCurrentTextColor() >>> 24 != 0) {
            // Buttons are tested first, so they never print here. Other text prints only when it
            // is non-empty and the colour's top eight alpha bits are non-zero.
            System.out.println("Text \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            // Children print in child order, depth first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
