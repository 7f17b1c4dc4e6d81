/*
 * Runs the camera screen and the image conversion screen, and applies BlurFilter to a rectangle
 * that two pairs of draggable guide ratios define. openCamera builds the camera overlay and wires
 * its buttons. A photo or loaded image goes through processCapturedImage, and openConvertScreen
 * shows the result while ConvertSession blurs it off the UI thread and later puts the camera
 * screen back. The class's state is static and shared: mode, previewEnabled, vertical, the ratio
 * arrays and the recording flags are read and written by click and touch listeners, worker threads
 * and ConvertSession. layoutPreview turns the ratios into thin views, and the touch handlers
 * change the ratios and call it again. saveVideoAsync turns a folder of recorded frames into an
 * AVI by handing frames one at a time to an encoder thread. state.dat holds key=value lines for
 * the orientation, guide and output settings.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;

public final class CameraPanel {
    // Color of the draggable guide lines
    private static int lineColor = 0x8000FF00;

    // Color of the center cross lines
    private static int shadeColor = 0x80000000;

    // Guide lines shown and draggable
    static boolean previewEnabled = true;

    // One seventh of the screen height
    static final int itemSize = MiniCameraUtils.screenHeight / 7;

    // Guide line positions as ratios of the preview size
    static float[] verticalRatios = {0.4f, 0.6f};
    /**
     * verticalRatios place lines along the height (y = ratio times h) and horizontalRatios along
     * the width (x = ratio times w). The drag handlers keep the first of each pair in 0.1 to 0.89
     * and the second in 0.11 to 0.9, and push the other value so the first stays below the second.
     */
    static float[] horizontalRatios = {0.4f, 0.6f};
    // Scale the image to the screen before converting
    static boolean resizeEnabled = false;
    /**
     * Last preview width and height passed to layoutPreview. A change forces a rebuild,
     * relayoutPreview reuses the values, and the overlay drag handler divides pixel moves by them
     * to get ratio changes.
     */
    private static int[] previewSize = {0, 0};
    /**
     * Last total area passed to layoutPreview. The camera screen passes the full screen, and the
     * convert screen passes the screen minus one button row at the bottom.
     */
    private static int[] screenSize = {0, 0};

    // Guide line views
    private static TextView[] verticalBars;
    /**
     * verticalBars are full-width bars 2 pixels tall, placed at heights from verticalRatios and
     * shown while vertical is false. horizontalBars are full-height bars 2 pixels wide, placed at
     * widths from horizontalRatios and shown while vertical is true.
     */
    private static TextView[] horizontalBars;
    /**
     * Transparent view covering the whole overlay. It is the first child of previewLayout, so it
     * sits under the cross and the bars and receives drags of the guides on the convert screen.
     */
    private static TextView dividerView;

    // Guide lines run vertically
    static boolean vertical;

    // Outdoor mode flag
    static boolean outdoor = true;

    // Record FPS and playback FPS
    static int frameIntervalMs = 125;
    /**
     * Label picked in the FPS dialog. It is shown in the size label and written to state.dat as
     * rec_fps, and frameIntervalMs holds the matching delay in milliseconds.
     */
    static String fpsLabel = "8fps";
    /**
     * Shown in the settings menu as the default play rate, followed by "fps".
     */
    static int defaultPlayRate = 24;

    // Video mode selected
    static boolean recording = false;
    // Recording in progress
    static boolean busy = false;
    // Set to stop the running recording
    static boolean stopRequested = false;

    // 1 while the camera screen is active, 2 while an image is converted
    static byte mode;

    /**
     * Passed as the second argument of processInBackground when the convert screen opens, and
     * shown in settings as the conversion method: normal when set, hi-speed when clear.
     */
    static boolean normalSpeed;
    /**
     * When set, openConvertScreen crops the image to its centred square. It is also written to
     * state.dat under the key square.
     */
    static boolean squareOutput;

    // Path of the image being converted
    static String filePath = "";

    static int spareCounter = 0;

    // Camera screen layout
    static FrameLayout recordLayout;
    // Guide line overlay layout
    static FrameLayout previewLayout;

    /**
     * Returns the value of the first "key=value" line in dir/state.dat whose key matches. Returns
     * null when the file is missing or unreadable or has no such key. The file is opened again on
     * every call and closed before it returns.
     */
    private static String readState(String dir, String key) {
        File file = new File(dir + "/state.dat");
        // try-with-resources closes the reader, and the FileInputStream under it, on every exit,
        // including the early return inside the loop.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            BufferedReader lineReader = new BufferedReader(reader);
            String[] pair;
            do {
                String line = lineReader.readLine();
                if (line == null) {
                    return null;
                }
                // The limit of 2 keeps any further '=' in the value, so "a=b=c" gives key "a" and
                // value "b=c". A line without '=' gives one element and is skipped by the loop
                // condition.
                pair = line.split("=", 2);
            } while (pair.length < 2 || !pair[0].equals(key));
            // The first line whose key matches wins, so a repeated key later in the file is never
            // read.
            return pair[1];
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Opens the main menu unless the shared dialog is already showing, so repeated taps do not
     * stack menus. The labels follow the chosen language, and in debug mode the last item becomes
     * a blur speed comparison toggle instead of exit. The dialog is stored in
     * MiniCameraUtils.dialog, which the click handler dismisses.
     */
    public static void showMenu() {
        if (MiniCameraUtils.dialog == null || !MiniCameraUtils.dialog.isShowing()) {
            final String menuLabel = MiniCameraUtils.chooseStringByLanguage("メニュー","Menu");
            String[] menuItems;
            menuItems = MiniCameraUtils.useEnglish ? new String[]{"Make movie list", "before convert movie list","Setting / 設定","About app","(EXIT)"}
                        : new String[]{"作成した動画一覧", "変換前の動画一覧", "設定 / Setting", "このアプリについて", "(アプリの終了)"};
            // Only the label changes here. The click handler checks debugMode again to decide what
            // item 4 does.
            if (MiniCameraUtils.debugMode){
                menuItems[4]="処理速度比較: "+BlurFilter.compareMode;
            }
            MenuDialog menuDialog = new MenuDialog(MiniCameraUtils.appContext, menuItems, menuLabel, MiniCameraUtils.screenSize, MiniCameraUtils.screenHeight);
            MiniCameraUtils.dialog = menuDialog.dialogBuilder.show();
            View.OnClickListener menuClick = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The switch expects each item's id to be its index 0 to 4 in menuItems.
                    switch (v.getId()) {
                        case 0: {
                            if (!MiniCameraUtils.checkStoragePermission(MiniCameraUtils.activity, MiniCameraUtils.appContext)) {
                                MiniCameraUtils.showCenteredToast("ストレージへのアクセス権限が必要です", "Need access to the storage");
                                return;
                            }
                            // The menu is dismissed before the list opens, and the case then
                            // returns early. The list stores its own dialog in
                            // MiniCameraUtils.dialog, so the shared dismiss at the end would close
                            // the new list instead of the menu. When permission is missing, the
                            // method returns with the menu still open.
                            MiniCameraUtils.dialog.dismiss();
                            showConvertedList();
                            return;
                        }
                        case 1: {
                            if (!MiniCameraUtils.checkStoragePermission(MiniCameraUtils.activity, MiniCameraUtils.appContext)) {
                                MiniCameraUtils.showCenteredToast("ストレージへのアクセス権限が必要です", "Need access to the storage");
                                return;
                            }
                            MiniCameraUtils.dialog.dismiss();
                            showUnconvertedList();
                            return;
                        }
                        case 2: {
                            MiniCameraUtils.dialog.dismiss();
                            showSettings();
                            return;
                        }
                        case 3: {// About this app
                            // showAbout opens a separate AlertDialog that is not stored in
                            // MiniCameraUtils.dialog, so the break and the dismiss at the end
                            // close only the menu.
                            showAbout();
                            break;
                        }
                        case 4: {
                            // In debug mode this flips the blur comparison flag and leaves the app
                            // running. Otherwise the app exits, and the dismiss below still runs.
                            if (MiniCameraUtils.debugMode) {
                                BlurFilter.compareMode = !BlurFilter.compareMode;
                                MiniCameraUtils.showCenteredToast("ぼかし処理の速度比較:" + BlurFilter.compareMode, null);
                                break;
                            } else {
                                MiniCameraUtils.exitApp();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Reached by items 3 and 4 and by any id outside 0 to 4.
                    MiniCameraUtils.dialog.dismiss();
                }
            };
            // The bound of 5 matches the length of menuItems in both languages.
            for (int i = 0; i < 5; i++) {
                menuDialog.items[i].setOnClickListener(menuClick);
            }
        }
    }

    /**
     * Lays out the guides on the full camera area, the screen's width by its height.
     */
    public static void layoutPreviewSize(int w, int h) {
        layoutPreview(w, h, MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight, false);
    }

    /**
     * Rebuilds the guide overlay in previewLayout for a preview of w by h centred in an area of
     * totalWidth by totalHeight. Both size pairs are cached. If either changed, or forceRelayout
     * is set, the divider and the centre cross are added again. The guide bars are always removed
     * and, only while previewEnabled is set, added again from the current ratios, so calling this
     * after a ratio change moves them. The first call creates every view, so it must run before
     * previewLayout is used elsewhere.
     */
    public static void layoutPreview(int w, int h, int totalWidth, int totalHeight, boolean forceRelayout) {
        if (previewSize[0] != w || previewSize[1] != h) {
            previewSize[0] = w;
            previewSize[1] = h;
            forceRelayout = true;
        }
        if (screenSize[0] != totalWidth || screenSize[1] != totalHeight) {
            screenSize[0] = totalWidth;
            screenSize[1] = totalHeight;
            forceRelayout = true;
        }
        // Runs once. The bars and dividerView are reused by every later rebuild, so the drag
        // listener keeps its selection state across relayouts.
        if (verticalBars == null) {
            verticalBars = new TextView[2];
            for (int i = 0; i < verticalBars.length; i++) {
                verticalBars[i] = new TextView(MiniCameraUtils.appContext);
                verticalBars[i].setBackgroundColor(lineColor);
            }
            horizontalBars = new TextView[2];
            for (int i = 0; i < horizontalBars.length; i++) {
                horizontalBars[i] = new TextView(MiniCameraUtils.appContext);
                horizontalBars[i].setBackgroundColor(lineColor);
            }
            dividerView = new TextView(MiniCameraUtils.appContext);
            // Drag handler for the overlay. A down event within clickSize of a shown bar's left or
            // top edge selects that bar and tints it, and up gives it the line colour again. A
            // move shifts the selected ratio by the pixel change divided by the cached preview
            // size, then relayouts. Returning false when no bar is hit leaves the touch to the
            // views below.
            dividerView.setOnTouchListener(new View.OnTouchListener() {
                float x = 0, y = 0;
                float lastX, lastY;
                // Half-width of the hit band. With screenSize 1080 it is 27, so a touch counts
                // when it lands within 27 pixels of the bar's edge.
                final int clickSize = MiniCameraUtils.screenSize / 40;
                boolean[] selectedVertical = {false, false};
                boolean[] selectedHorizontal = {false, false};

                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    // Touches are ignored while the guides are off. openConvertScreen clears
                    // previewEnabled, so this handler does nothing until it is set again.
                    if (!previewEnabled) {
                        return false;
                    }
                    int action = event.getAction();
                    TextView bar;
                    int color;
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            this.lastX = x = event.getX();
                            this.lastY = y = event.getY();
                            selectedVertical[0] = selectedVertical[1] = false;
                            selectedHorizontal[0] = selectedHorizontal[1] = false;
                            // Only the bars that are shown are tested: with vertical set these are
                            // horizontalBars, by their left edge against x; otherwise
                            // verticalBars, by their top edge against y.
                            if (vertical) {
                                int layoutX0 = horizontalBars[0].getLeft();
                                int layoutX1 = horizontalBars[1].getLeft();
                                if (layoutX0 - clickSize <= x && layoutX0 + clickSize >= x) {
                                    selectedHorizontal[0] = true;
                                    bar = horizontalBars[0];
                                    color = 0x80FF00FF;
                                } else if (layoutX1 - clickSize <= x && layoutX1 + clickSize >= x) {
                                    selectedHorizontal[1] = true;
                                    bar = horizontalBars[1];
                                    color = 0x80FF00FF;
                                } else
                                    return false;
                            } else {
                                int layoutY0 = verticalBars[0].getTop();
                                int layoutY1 = verticalBars[1].getTop();
                                if (layoutY0 - clickSize <= y && layoutY0 + clickSize >= y) {
                                    selectedVertical[0] = true;
                                    bar = verticalBars[0];
                                    color = 0x80FF00FF;
                                } else if (layoutY1 - clickSize <= y && layoutY1 + clickSize >= y) {
                                    selectedVertical[1] = true;
                                    bar = verticalBars[1];
                                    color = 0x80FF00FF;
                                } else
                                    return false;
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            this.lastX = event.getX();
                            this.lastY = event.getY();
                            // Up restores the colour of whichever bar the down event selected.
                            // 0x8000FF00 is the same value as lineColor.
                            if (selectedVertical[0]) {
                                bar = verticalBars[0];
                                color = 0x8000FF00;
                            } else if (selectedVertical[1]) {
                                bar = verticalBars[1];
                                color = 0x8000FF00;
                            } else if (selectedHorizontal[0]) {
                                bar = horizontalBars[0];
                                color = 0x8000FF00;
                            } else if (selectedHorizontal[1]) {
                                bar = horizontalBars[1];
                                color = 0x8000FF00;
                            } else
                                return false;
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (!previewEnabled) {
                                return true;
                            }
                            this.lastX = event.getX();
                            this.lastY = event.getY();
                            if (vertical) {
                                // The change is truncated to whole pixels, and x moves only by
                                // that whole amount, so fractional motion is carried into the next
                                // event. Example: with x at 100.0, an event at 100.7 gives 0 and
                                // returns; a later event at 101.4 gives 1 and x becomes 101.0.
                                int diffX = (int) (lastX - x);
                                if (Math.abs(diffX) <= 0)
                                    return true;
                                x += diffX;
                                if (selectedHorizontal[0]) {
                                    // Example: with a cached width of 1000 and ratios 0.55 and
                                    // 0.6, a 70 pixel drag gives 0.62 for the first. That is not
                                    // below the second, so the second becomes 0.63 and the order
                                    // is kept.
                                    horizontalRatios[0] += (float) diffX / previewSize[0];
                                    if (horizontalRatios[0] < 0.1f)
                                        horizontalRatios[0] = 0.1f;
                                    if (horizontalRatios[0] > 0.89f)
                                        horizontalRatios[0] = 0.89f;
                                    if (horizontalRatios[0] >= horizontalRatios[1])
                                        horizontalRatios[1] = horizontalRatios[0] + 0.01f;
                                } else if (selectedHorizontal[1]) {
                                    // Mirror of the first case. If the second ratio falls to the
                                    // first or below, the first is pulled to 0.01 under it, which
                                    // keeps it at 0.1 or more because the second stays at 0.11 or
                                    // more.
                                    horizontalRatios[1] += (float) diffX / previewSize[0];
                                    if (horizontalRatios[1] < 0.11f)
                                        horizontalRatios[1] = 0.11f;
                                    if (horizontalRatios[1] > 0.9f)
                                        horizontalRatios[1] = 0.9f;
                                    if (horizontalRatios[1] <= horizontalRatios[0])
                                        horizontalRatios[0] = horizontalRatios[1] - 0.01f;
                                } else
                                    return false;
                            } else {
                                int diffY = (int) (lastY - y);
                                if (Math.abs(diffY) <= 0)
                                    return true;
                                y += diffY;
                                if (selectedVertical[0]) {
                                    verticalRatios[0] += (float) diffY / previewSize[1];
                                    if (verticalRatios[0] < 0.1f)
                                        verticalRatios[0] = 0.1f;
                                    if (verticalRatios[0] > 0.89f)
                                        verticalRatios[0] = 0.89f;
                                    if (verticalRatios[0] >= verticalRatios[1])
                                        verticalRatios[1] = verticalRatios[0] + 0.01f;
                                } else if (selectedVertical[1]) {
                                    verticalRatios[1] += (float) diffY / previewSize[1];
                                    if (verticalRatios[1] < 0.11f)
                                        verticalRatios[1] = 0.11f;
                                    if (verticalRatios[1] > 0.9f)
                                        verticalRatios[1] = 0.9f;
                                    if (verticalRatios[1] <= verticalRatios[0])
                                        verticalRatios[0] = verticalRatios[1] - 0.01f;
                                } else {
                                    return false;
                                }
                            }
                            // The cached sizes are passed unchanged with force off, so only the
                            // bars are removed and added again at their new ratios.
                            layoutPreview(previewSize[0], previewSize[1], screenSize[0], screenSize[1], false);
                            return true;
                        }
                        default:
                            // Other actions, such as cancel, are consumed without changing
                            // anything.
                            return true;
                    }
                    // Reached only from down and up with a bar selected. Move returns on its own
                    // path.
                    bar.setBackgroundColor(color);
                    return true;
                }
            });
        }
        ViewFactory viewFactory = new ViewFactory();
        // On a rebuild the old children are cleared and added again in a fixed order, so
        // dividerView stays the bottom child and takes the touches.
        if (previewLayout == null || forceRelayout) {
            if (previewLayout == null)
                previewLayout = new FrameLayout(MiniCameraUtils.appContext);
            else
                previewLayout.removeAllViews();
            // Two 1-pixel cross lines at the centre of the area. With totalWidth 1080 the vertical
            // one sits at x 540.
            TextView vDiv = new TextView(MiniCameraUtils.appContext);
            vDiv.setBackgroundColor(shadeColor);
            TextView hDiv = new TextView(MiniCameraUtils.appContext);
            hDiv.setBackgroundColor(shadeColor);
            ViewFactory.addViewAtTopLeft(previewLayout, dividerView, totalWidth, totalHeight, 0, 0);
            ViewFactory.addViewAtTopLeft(previewLayout, vDiv, 1, totalHeight, totalWidth / 2, 0);
            ViewFactory.addViewAtTopLeft(previewLayout, hDiv, totalWidth, 1, 0, totalHeight / 2);
        }
        // Bars are removed before being added again, so each is in the layout at most once.
        // ViewGroup.removeView ignores a view that is not its child.
        previewLayout.removeView(verticalBars[0]);
        previewLayout.removeView(verticalBars[1]);
        previewLayout.removeView(horizontalBars[0]);
        previewLayout.removeView(horizontalBars[1]);
        // With the guides off, only the divider and the cross remain in the layout.
        if (!previewEnabled) {
            return;
        }
        if (!vertical) {
            // The preview is centred vertically. Example: totalHeight 1080 and h 720 give a margin
            // of 180, and a ratio of 0.4 puts the bar at 180 + 288 = 468.
            int marginY = (totalHeight - h) / 2;
            ViewFactory.addViewAtTopLeft(previewLayout, verticalBars[0], totalWidth, 2, 0, marginY + (int) (verticalRatios[0] * h));
            ViewFactory.addViewAtTopLeft(previewLayout, verticalBars[1], totalWidth, 2, 0, marginY + (int) (verticalRatios[1] * h));
        } else {
            // The preview is centred horizontally. Example: totalWidth 1920 and w 1440 give a
            // margin of 240, and a ratio of 0.6 puts the bar at 240 + 864 = 1104.
            int marginX = (totalWidth - w) / 2;
            ViewFactory.addViewAtTopLeft(previewLayout, horizontalBars[0], 2, totalHeight, marginX + (int) (horizontalRatios[0] * w), 0);
            ViewFactory.addViewAtTopLeft(previewLayout, horizontalBars[1], 2, totalHeight, marginX + (int) (horizontalRatios[1] * w), 0);
        }
    }

    // Show a loading overlay and process the image in the background.
    static void processCapturedImage(Bitmap bitmap) {
        AnimationDrawable processingAnim = ProgressDialogHelper.createLoadingAnimation();
        ImageView animView = new ImageView(MiniCameraUtils.appContext);
        animView.setImageDrawable(processingAnim);
        processingAnim.start();
        TextView overlay = new TextView(MiniCameraUtils.appContext);
        // Integer.MIN_VALUE is 0x80000000 as an ARGB colour: half-transparent black laid over the
        // whole screen.
        overlay.setBackgroundColor(Integer.MIN_VALUE);
        FrameLayout overlayLayout = new FrameLayout(MiniCameraUtils.appContext);
        overlayLayout.addView(overlay, new LayoutParams(MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight));
        overlayLayout.addView(animView, new LayoutParams(MiniCameraUtils.buttonSize * 2, MiniCameraUtils.buttonSize * 2, Gravity.CENTER));
        // The overlay is added to the root layout above the current screen and is not removed
        // here. SaveBitmapTask receives both the running animation and this overlay layout.
        MiniCameraUtils.rootLayout.addView(overlayLayout, new LayoutParams(MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight));
        overlay.setOnTouchListener(new ConsumeTouchListener());
        new Thread(new SaveBitmapTask(bitmap, processingAnim, overlayLayout)).start();
    }

    // Show the conversion screen for the given image.
    static void openConvertScreen(Bitmap bitmap, String path) {
        Bitmap source = bitmap;
        // previewEnabled, clones of both ratio arrays and vertical are kept for
        // ConvertSession.restoreState. The clones keep drags on this screen from changing the
        // saved copies.
        boolean previewWasEnabled = previewEnabled;
        previewEnabled = false;
        float[] savedVertical = verticalRatios.clone();
        float[] savedHorizontal = horizontalRatios.clone();
        boolean wasVertical = vertical;
        // One-element arrays let the listeners and the session change a value that the others then
        // see, since anonymous classes can capture only effectively final locals.
        boolean[] outdoorFlag = {outdoor};
        boolean[] squareFlag = {squareOutput};
        int[] strength = {BlurFilter.lowStrength};
        // The outdoor flag picks the blur strength, as startVideoConversion does: highStrength
        // when outdoor is set, lowStrength otherwise.
        if (outdoor) {
            strength[0] = BlurFilter.highStrength;
        }
        // Conversion flag, shared with the session. processInBackground sets it to true after a
        // successful blur and to false after a failure.
        boolean[] converted = {true};
        // Height of the image area: the screen minus one button row. With a 1920 screen and
        // buttonSize 160 it is 1760.
        int areaHeight = MiniCameraUtils.screenHeight - MiniCameraUtils.buttonSize;
        int areaWidth = MiniCameraUtils.screenWidth;
        filePath = path;
        // Without an existing source file, the bitmap is first written to tmpDir/tmp.dat and
        // filePath points there.
        if (path == null || !new File(filePath).exists()) {
            filePath = MiniCameraUtils.tmpDir + "/tmp.dat";
            ImageFileManager.saveBitmap(bitmap, filePath, null);
        }
        if (resizeEnabled) {
            // The scale starts from the bitmap passed in. The file saved for filePath keeps the
            // unscaled image.
            source = ImageUtils.scaleBitmap(bitmap, areaWidth, areaHeight);
        }
        // Mode 2 makes the camera photo button ignore taps while this screen is up.
        mode = 2;
        if (squareOutput) {
            // Centre crop. A 4000 by 3000 image gives a side of 3000 with offsets 500 and 0.
            int side = Math.min(source.getWidth(), source.getHeight());
            source = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side,
                    side, null, true);
        }
        Bitmap[] bitmaps = {source};
        // The shown size is limited to the area above the button row, which is one buttonSize
        // tall.
        int[] widths = {Math.min(bitmaps[0].getWidth(), areaWidth)};
        // Each dimension is capped on its own. A 1920 by 1080 image on a 1080 wide screen with
        // areaHeight 1760 is shown 1080 by 1080.
        int[] heights = {Math.min(bitmaps[0].getHeight(), areaHeight)};
        ViewFactory viewFactory = new ViewFactory();
        FrameLayout layout = new FrameLayout(MiniCameraUtils.appContext);
        ImageView imageView = new ImageView(MiniCameraUtils.appContext);
        Button saveButton = new Button(MiniCameraUtils.appContext);
        saveButton.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_save_j, R.drawable.btn_save_e));
        Button shareButton = new Button(MiniCameraUtils.appContext);
        shareButton.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_share_j, R.drawable.btn_share_e));
        Button settingButton = new Button(MiniCameraUtils.appContext);
        settingButton.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_setting_j, R.drawable.btn_setting_e));
        Button previewButton = new Button(MiniCameraUtils.appContext);
        previewButton.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_preview_j, R.drawable.btn_preview_e));
        previewButton.setEnabled(false);
        Button compareButton = new Button(MiniCameraUtils.appContext);
        compareButton.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_preview_j, R.drawable.btn_preview_e));
        if (!MiniCameraUtils.debugMode) {
            compareButton.setVisibility(View.INVISIBLE);
        }
        Button reshootButton = new Button(MiniCameraUtils.appContext);
        reshootButton.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_reshoot_j, R.drawable.btn_reshoot_e));
        TextView background = viewFactory.createTextView("", "", 1.0f, 0, 0xFF202020);
        ViewFactory.addViewWithMargins(layout, imageView, widths[0], heights[0], Gravity.CENTER_HORIZONTAL, 0, (areaHeight - heights[0]) / 2, 0, 0);
        // The buttons share one bottom-center gravity and are spread by the first margin argument
        // in steps of buttonSize*5/4. With buttonSize 80 the offsets are -200, -100, 0, 100, 200
        // and 300.
        ViewFactory.addViewWithMargins(layout, saveButton, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -MiniCameraUtils.buttonSize * 10 / 4, 0, 0, 0);
        ViewFactory.addViewWithMargins(layout, shareButton, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -MiniCameraUtils.buttonSize * 5 / 4, 0, 0, 0);
        ViewFactory.addViewWithMargins(layout, settingButton, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
        ViewFactory.addViewWithMargins(layout, previewButton, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, MiniCameraUtils.buttonSize * 5 / 4, 0, 0, 0);
        ViewFactory.addViewWithMargins(layout, reshootButton, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, MiniCameraUtils.buttonSize * 10 / 4, 0, 0, 0);
        ViewFactory.addViewWithMargins(layout, compareButton, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, MiniCameraUtils.buttonSize * 15 / 4, 0, 0, 0);
        // The background is inserted at index 0, so it is drawn under the image and buttons and
        // takes touches everywhere else.
        layout.addView(background, 0, new LayoutParams(MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight));
        ViewFactory.addViewAtTopLeft(MiniCameraUtils.rootLayout, layout, MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight, 0, 0);
        // A view can have only one parent, so previewLayout must leave the camera layout before it
        // is added here. addView would throw otherwise.
        recordLayout.removeView(previewLayout);
        layout.addView(previewLayout, MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight - MiniCameraUtils.buttonSize);
        // A forced relayout with the shown image size and the area above the buttons makes the
        // guides line up with the image. The overlay is then hidden until a later step shows it.
        layoutPreview(widths[0], heights[0], MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight - MiniCameraUtils.buttonSize, true);
        previewLayout.setVisibility(View.INVISIBLE);
        MiniCameraUtils.convertScreenShown = true;
        // The argument order maps the locals onto the session's fields: squareFlag becomes flags,
        // strength becomes sizes, previewButton becomes reshootButton, and converted becomes busy.
        ConvertSession session = new ConvertSession(previewWasEnabled, savedVertical, savedHorizontal, wasVertical,
                layout, bitmaps, squareFlag, strength, saveButton, shareButton, previewButton, converted, widths,
                heights, areaHeight, imageView);
        background.setOnTouchListener(new ConsumeTouchListener());
        previewButton.setOnClickListener(new ReconvertClickListener(session));
        compareButton.setOnClickListener(new CompareClickListener(session));
        shareButton.setOnClickListener(new ShareImageClickListener(bitmaps));
        reshootButton.setOnClickListener(new ReshootClickListener(session));
        saveButton.setOnClickListener(new SaveImageClickListener(bitmaps, session));
        settingButton.setOnClickListener(new SettingsDialogClickListener(strength, squareFlag, outdoorFlag, converted,
                saveButton, shareButton, previewButton, imageView, bitmaps, widths, areaWidth, heights, areaHeight));
        // The first blur starts at once. restoreOnFail is true, so if this first conversion fails
        // the camera screen comes back.
        session.processInBackground(true, normalSpeed);
    }

    /**
     * Unchecking does not call the listener again when the box is already unchecked. The toggle is
     * disabled while busy is still set. stopRequested asks the recording thread to stop.
     */
    static void stopRecording(CheckBox recToggle) {
        recToggle.setChecked(false);
        if (busy) {
            recToggle.setEnabled(false);
        } else {
            recToggle.setEnabled(true);
        }
        // Set after the checkbox work, so the recording thread sees the stop request whether or
        // not it has already cleared busy.
        stopRequested = true;
    }

    /**
     * Turns the outdoor choice into a blur strength, as openConvertScreen does, and passes it on
     * as the saturation argument of saveVideoAsync.
     */
    static void startVideoConversion(String inputPath, int fps, Rect blurRegion, boolean portrait, boolean useOutdoor,
            boolean sliceToSquare) {
        saveVideoAsync(inputPath, fps, blurRegion, portrait, useOutdoor ? BlurFilter.highStrength : BlurFilter.lowStrength,
                sliceToSquare);
    }

    /**
     * Returns false without effect while a recording runs. stopRequested is cleared before the
     * thread starts, so an earlier stop request does not end the new recording at once.
     */
    static boolean startRecording(CheckBox recToggle, TextView recTimeLabel) {
        if (busy) {
            return false;
        }
        busy = true;
        stopRequested = false;
        recTimeLabel.setText(formatTime(0));
        new Thread(new FrameRecordTask(recTimeLabel, recToggle)).start();
        return true;
    }

    /**
     * Boolean.valueOf returns true only for "true" in any letter case, so any other stored text
     * reads as false. A missing file or key keeps the current field value.
     */
    static boolean loadVertical(String dir) {
        String value = readState(dir, "vertical");
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return vertical;
    }

    // === Helpers ===

    static String formatTime(int seconds) {
        int minutePart = seconds / 60;
        int remainder = seconds - minutePart * 60;
        String label = remainder >= 10
                ? minutePart + ":" + remainder
                : minutePart + ":" + 0 + remainder;
        return label;
    }

    /**
     * Builds the camera screen. Mode is set to 1 first. Without camera permission it shows a
     * full-screen notice with a start button and returns without opening the camera. Otherwise it
     * reopens the camera, replaces any earlier recordLayout, creates the buttons and overlay, and
     * wires every listener. The listeners read and change the shared static fields.
     */
    static void openCamera() {
        mode = 1;
        if (!MiniCameraUtils.checkCameraPermission(MiniCameraUtils.activity, MiniCameraUtils.appContext)) {
            // The permission screen is added to the root layout as is.
            // PermissionCheckClickListener receives the notice and this root.
            FrameLayout permissionRoot = new FrameLayout(MiniCameraUtils.appContext);
            TextView notice = new TextView(MiniCameraUtils.appContext);
            notice.setBackgroundColor(0xff000000);
            notice.setTextColor(0xffffffff);
            notice.setGravity(Gravity.CENTER);
            Button btnStart = new Button(MiniCameraUtils.appContext);
            btnStart.setText(MiniCameraUtils.chooseStringByLanguage("カメラを起動", "Start Camera"));
            permissionRoot.addView(notice, new LayoutParams(MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight, Gravity.LEFT | Gravity.TOP));
            FrameLayout.LayoutParams buttonParams = new LayoutParams(MiniCameraUtils.screenWidth / 4, MiniCameraUtils.screenHeight / 6, Gravity.CENTER);
            buttonParams.topMargin = MiniCameraUtils.screenHeight / 6;
            permissionRoot.addView(btnStart, buttonParams);
            MiniCameraUtils.rootLayout.addView(permissionRoot);
            btnStart.setOnClickListener(new PermissionCheckClickListener(notice, permissionRoot));
            return;
        }
        // The camera is reopened before any view is built, because the size label and the overlay
        // read CameraPreview.pictureSize and CameraPreview.previewSize.
        CameraPreview.reopenCamera(MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight);
        CameraPreview.attachToContainer(MiniCameraUtils.rootLayout);
        // An earlier camera layout is taken off the root and emptied, so calling openCamera again
        // does not stack two overlays.
        if (recordLayout != null) {
            MiniCameraUtils.rootLayout.removeView(recordLayout);
            recordLayout.removeAllViews();
        }
        recordLayout = new FrameLayout(MiniCameraUtils.appContext);
        ViewFactory viewFactory = new ViewFactory();
        int textSize = MiniCameraUtils.screenSize / 24;
        String sizeText = MiniCameraUtils.useEnglish ? " Image" : " 画像";
        sizeText = sizeText + ": " + CameraPreview.pictureSize[0] + "x" + CameraPreview.pictureSize[1] + " ";
        TextView toastMessage = viewFactory.createTextView("フォーカス合わせ中...", "Set the focus...", textSize, 0, 0);
        TextView sizeLabel = viewFactory.createTextView(sizeText, sizeText, textSize, 0xfff0f0f0, Integer.MIN_VALUE);
        TextView recTimeLabel = viewFactory.createTextView("", "", textSize, 0xfff0f0f0, Integer.MIN_VALUE);
        final Button menuToggle = new Button(MiniCameraUtils.appContext);
        menuToggle.setBackgroundResource(R.drawable.btn_menu_hide);
        final Button photoButton = new Button(MiniCameraUtils.appContext);
        photoButton.setBackgroundResource(R.drawable.btn_camera_h);
        final CheckBox recToggle = new CheckBox(MiniCameraUtils.appContext);
        recToggle.setButtonDrawable(R.drawable.empty);
        recToggle.setBackgroundResource(R.drawable.btn_rec);
        final Button snapButton = new Button(MiniCameraUtils.appContext);
        snapButton.setBackgroundResource(R.drawable.btn_camera_h);
        final Button btnCameraSwitch = new Button(MiniCameraUtils.appContext);
        btnCameraSwitch.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_camera_j, R.drawable.btn_camera_e));
        final Button btnVideoMode = new Button(MiniCameraUtils.appContext);
        btnVideoMode.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_cam_video1_j, R.drawable.btn_cam_video1_e));
        final Button degreeToggle = new Button(MiniCameraUtils.appContext);
        degreeToggle.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_deg_h_j, R.drawable.btn_deg_h_e));
        final Button lightSwitch = new Button(MiniCameraUtils.appContext);
        lightSwitch.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_outdoor_j, R.drawable.btn_outdoor_e));
        final Button btnGuideToggle = new Button(MiniCameraUtils.appContext);
        btnGuideToggle.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_gide_j, R.drawable.btn_gide_e));
        final Button btnSizeChange = new Button(MiniCameraUtils.appContext);
        btnSizeChange.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_size_j, R.drawable.btn_size_e));
        final Button btnFpsChange = new Button(MiniCameraUtils.appContext);
        btnFpsChange.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_fps_j, R.drawable.btn_fps_e));
        final Button btnSettings = new Button(MiniCameraUtils.appContext);
        btnSettings.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_menu_j, R.drawable.btn_menu_e));
        final Button btnLoadImage = new Button(MiniCameraUtils.appContext);
        btnLoadImage.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_load_img_j, R.drawable.btn_load_img_e));
        recTimeLabel.setVisibility(View.INVISIBLE);
        recToggle.setVisibility(View.INVISIBLE);
        snapButton.setVisibility(View.INVISIBLE);
        btnFpsChange.setEnabled(false);
        // This must run before previewLayout is added below. On the first call previewLayout is
        // still null, and layoutPreview creates it.
        layoutPreviewSize(CameraPreview.previewSize[0], CameraPreview.previewSize[1]);
        // toastMessage covers the screen between a top and a bottom band one buttonSize tall each.
        // Its touch listener handles guide drags and tap-to-focus on this screen.
        ViewFactory.addViewAtTopLeft(recordLayout, toastMessage, MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight - MiniCameraUtils.buttonSize * 2, 0, MiniCameraUtils.buttonSize);
        ViewFactory.addViewAtTopLeft(recordLayout, previewLayout, MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight, 0, 0);
        ViewFactory.addViewWithMargins(recordLayout, sizeLabel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (Gravity.BOTTOM | Gravity.RIGHT), 0, 0, 0, MiniCameraUtils.buttonSize);
        // The menu buttons run right to left along the bottom at right margins of 1 to 8 times
        // buttonSize. With buttonSize 100, the load button is at 100, FPS at 200 and so on up to
        // video mode at 800. sizeLabel sits above this row.
        ViewFactory.addViewWithMargins(recordLayout, btnLoadImage, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, (Gravity.BOTTOM | Gravity.RIGHT), 0, 0, MiniCameraUtils.buttonSize, 0);
        ViewFactory.addViewWithMargins(recordLayout, btnFpsChange, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, (Gravity.BOTTOM | Gravity.RIGHT), 0, 0, MiniCameraUtils.buttonSize * 2, 0);
        ViewFactory.addViewWithMargins(recordLayout, btnSizeChange, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, MiniCameraUtils.buttonSize * 3, 0);
        ViewFactory.addViewWithMargins(recordLayout, btnGuideToggle, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, MiniCameraUtils.buttonSize * 4, 0);
        ViewFactory.addViewWithMargins(recordLayout, degreeToggle, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, MiniCameraUtils.buttonSize * 5, 0);
        ViewFactory.addViewWithMargins(recordLayout, lightSwitch, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, MiniCameraUtils.buttonSize * 6, 0);
        ViewFactory.addViewWithMargins(recordLayout, btnCameraSwitch, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, MiniCameraUtils.buttonSize * 7, 0);
        ViewFactory.addViewWithMargins(recordLayout, btnVideoMode, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, MiniCameraUtils.buttonSize * 8, 0);
        // menuToggle sits left of the eight menu buttons, at right margin buttonSize*9. The click
        // handler moves it to margin buttonSize while they are hidden.
        ViewFactory.addViewWithMargins(recordLayout, menuToggle, MiniCameraUtils.buttonSize / 2, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, MiniCameraUtils.buttonSize * 9, 0);
        // photoButton and recToggle share the right-centre spot. The video mode handler shows only
        // one of them at a time.
        ViewFactory.addViewWithMargins(recordLayout, photoButton, MiniCameraUtils.buttonSize * 3 / 2, MiniCameraUtils.buttonSize * 3 / 2, Gravity.CENTER | Gravity.RIGHT, 0, 0, 0, 0);
        ViewFactory.addViewWithMargins(recordLayout, recToggle, MiniCameraUtils.buttonSize * 3 / 2, MiniCameraUtils.buttonSize * 3 / 2, Gravity.CENTER | Gravity.RIGHT, 0, 0, 0, 0);
        ViewFactory.addViewWithMargins(recordLayout, snapButton, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.CENTER | Gravity.RIGHT, 0, -MiniCameraUtils.buttonSize * 3 / 2, MiniCameraUtils.buttonSize / 4, 0);
        ViewFactory.addViewWithMargins(recordLayout, recTimeLabel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (Gravity.TOP | Gravity.RIGHT), 0, 0, MiniCameraUtils.buttonSize / 4, 0);
        ViewFactory.addViewWithMargins(recordLayout, btnSettings, MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, (Gravity.BOTTOM | Gravity.LEFT), 0, 0, 0, 0);
        ViewFactory.addColoredView(recordLayout, MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight, 0);
        ViewFactory.addViewAtTopLeft(MiniCameraUtils.rootLayout, recordLayout, MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight, 0, 0);
        // The flag is kept in an array so the anonymous listener can change it. The menu starts
        // shown.
        final boolean[] menuVisible = {true};
        View.OnClickListener menuClick = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Each tap flips the flag. menuToggle is removed and added again, because its
                // right margin changes between 9 times and 1 times buttonSize.
                menuVisible[0] = !menuVisible[0];
                if (menuVisible[0]) {
                    menuToggle.setBackgroundResource(R.drawable.btn_menu_hide);
                    recordLayout.removeView(menuToggle);
                    ViewFactory.addViewWithMargins(recordLayout, menuToggle, MiniCameraUtils.buttonSize / 2, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, MiniCameraUtils.buttonSize * 9, 0);
                    btnLoadImage.setVisibility(View.VISIBLE);
                    btnVideoMode.setVisibility(View.VISIBLE);
                    btnCameraSwitch.setVisibility(View.VISIBLE);
                    lightSwitch.setVisibility(View.VISIBLE);
                    degreeToggle.setVisibility(View.VISIBLE);
                    btnGuideToggle.setVisibility(View.VISIBLE);
                    btnSizeChange.setVisibility(View.VISIBLE);
                    btnFpsChange.setVisibility(View.VISIBLE);
                } else {
                    menuToggle.setBackgroundResource(R.drawable.btn_menu_show);
                    recordLayout.removeView(menuToggle);
                    ViewFactory.addViewWithMargins(recordLayout, menuToggle, MiniCameraUtils.buttonSize / 2, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, MiniCameraUtils.buttonSize, 0);
                    btnLoadImage.setVisibility(View.INVISIBLE);
                    btnVideoMode.setVisibility(View.INVISIBLE);
                    btnCameraSwitch.setVisibility(View.INVISIBLE);
                    lightSwitch.setVisibility(View.INVISIBLE);
                    degreeToggle.setVisibility(View.INVISIBLE);
                    btnGuideToggle.setVisibility(View.INVISIBLE);
                    btnSizeChange.setVisibility(View.INVISIBLE);
                    btnFpsChange.setVisibility(View.INVISIBLE);
                }
            }
        };
        menuToggle.setOnClickListener(menuClick);
        // Camera screen touch handler. It hit-tests bars within a fixed 10-pixel band, always
        // consumes the event, and scales drags by CameraPreview.previewSize. An up event that
        // selected no bar is treated as a tap and asks the camera to focus there.
        toastMessage.setOnTouchListener(new View.OnTouchListener() {
            boolean isDraggingGuide = false;
            float touchX = 0, touchY = 0;
            float lastX, lastY;
            boolean[] selectedVertical = {false, false};
            boolean[] selectedHorizontal = {false, false};

            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                TextView bar;
                int color;
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        this.lastX = touchX = event.getX();
                        this.lastY = touchY = event.getY();
                        isDraggingGuide = false;
                        selectedVertical[0] = selectedVertical[1] = false;
                        selectedHorizontal[0] = selectedHorizontal[1] = false;
                        // While the guides are off, a down event selects nothing, so the following
                        // up event always becomes a focus tap.
                        if (previewEnabled) {
                            if (vertical) {
                                int layoutX0 = horizontalBars[0].getLeft();
                                int layoutX1 = horizontalBars[1].getLeft();
                                if (layoutX0 - 10 <= touchX && layoutX0 + 10 >= touchX) {
                                    selectedHorizontal[0] = true;
                                    bar = horizontalBars[0];
                                    color = 0x80FF00FF;
                                } else if (layoutX1 - 10 <= touchX && layoutX1 + 10 >= touchX) {
                                    selectedHorizontal[1] = true;
                                    bar = horizontalBars[1];
                                    color = 0x80FF00FF;
                                } else
                                    return true;
                            } else {
                                int layoutY0 = verticalBars[0].getTop();
                                int layoutY1 = verticalBars[1].getTop();
                                if (layoutY0 - 10 <= touchY && layoutY0 + 10 >= touchY) {
                                    selectedVertical[0] = true;
                                    bar = verticalBars[0];
                                    color = 0x80FF00FF;
                                } else if (layoutY1 - 10 <= touchY && layoutY1 + 10 >= touchY) {
                                    selectedVertical[1] = true;
                                    bar = verticalBars[1];
                                    color = 0x80FF00FF;
                                } else
                                    return true;
                            }
                            break;
                        } else
                            return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        this.lastX = event.getX();
                        this.lastY = event.getY();
                        if (selectedVertical[0]) {
                            bar = verticalBars[0];
                            color = 0x8000FF00;
                        } else if (selectedVertical[1]) {
                            bar = verticalBars[1];
                            color = 0x8000FF00;
                        } else if (selectedHorizontal[0]) {
                            bar = horizontalBars[0];
                            color = 0x8000FF00;
                        } else if (selectedHorizontal[1]) {
                            bar = horizontalBars[1];
                            color = 0x8000FF00;
                        } else {
                            // The message view is darkened and its text turned white before
                            // focusAt runs. focusAt receives the view to show its progress on.
                            toastMessage.setBackgroundColor(0x80000000);
                            toastMessage.setTextColor(0xffffffff);
                            CameraPreview.focusAt(this.lastX, this.lastY, null, toastMessage);
                            return true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (previewEnabled) {
                            this.lastX = event.getX();
                            this.lastY = event.getY();
                            // The ratio limits match the overlay drag handler: 0.1 to 0.89 for the
                            // first, 0.11 to 0.9 for the second, with at least 0.01 between them
                            // when one is pushed.
                            int[] currentPreview = CameraPreview.previewSize;
                            if (vertical) {
                                int diffX = (int) (lastX - touchX);
                                if (Math.abs(diffX) <= 0)
                                    return true;
                                touchX += diffX;
                                if (selectedHorizontal[0]) {
                                    horizontalRatios[0] += (float) diffX / currentPreview[0];
                                    if (horizontalRatios[0] < 0.1f)
                                        horizontalRatios[0] = 0.1f;
                                    if (horizontalRatios[0] > 0.89f)
                                        horizontalRatios[0] = 0.89f;
                                    if (horizontalRatios[0] >= horizontalRatios[1])
                                        horizontalRatios[1] = horizontalRatios[0] + 0.01f;
                                } else if (selectedHorizontal[1]) {
                                    horizontalRatios[1] += (float) diffX / currentPreview[0];
                                    if (horizontalRatios[1] < 0.11f)
                                        horizontalRatios[1] = 0.11f;
                                    if (horizontalRatios[1] > 0.9f)
                                        horizontalRatios[1] = 0.9f;
                                    if (horizontalRatios[1] <= horizontalRatios[0])
                                        horizontalRatios[0] = horizontalRatios[1] - 0.01f;
                                }
                            } else {
                                int diffY = (int) (lastY - touchY);
                                if (Math.abs(diffY) <= 0)
                                    return true;
                                touchY += diffY;
                                if (selectedVertical[0]) {
                                    verticalRatios[0] += (float) diffY / currentPreview[1];
                                    if (verticalRatios[0] < 0.1f)
                                        verticalRatios[0] = 0.1f;
                                    if (verticalRatios[0] > 0.89f)
                                        verticalRatios[0] = 0.89f;
                                    if (verticalRatios[0] >= verticalRatios[1])
                                        verticalRatios[1] = verticalRatios[0] + 0.01f;
                                } else if (selectedVertical[1]) {
                                    verticalRatios[1] += (float) diffY / currentPreview[1];
                                    if (verticalRatios[1] < 0.11f)
                                        verticalRatios[1] = 0.11f;
                                    if (verticalRatios[1] > 0.9f)
                                        verticalRatios[1] = 0.9f;
                                    if (verticalRatios[1] <= verticalRatios[0])
                                        verticalRatios[0] = verticalRatios[1] - 0.01f;
                                }
                            }
                            // The relayout uses the full-screen area, since this handler serves
                            // only the camera screen.
                            layoutPreviewSize(currentPreview[0], currentPreview[1]);
                            return true;
                        } else {
                            return true;
                        }
                    }
                    default:
                        return true;
                }
                bar.setBackgroundColor(color);
                return true;
            }
        });
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showMenu();
            }
        });
        lightSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Only the flag and the icon change here. The flag takes effect when
                // openConvertScreen picks a strength or a video is converted.
                outdoor = !outdoor;
                if (outdoor) {
                    lightSwitch.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_outdoor_j, R.drawable.btn_outdoor_e));
                } else {
                    lightSwitch.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_indoor_j, R.drawable.btn_indoor_e));
                }
            }
        });
        btnGuideToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Only the overlay's visibility and the flag change. The bars are left in place
                // until the next layoutPreview call, and while the flag is clear both drag
                // handlers skip bar selection.
                previewEnabled = !previewEnabled;
                previewLayout.setVisibility(previewEnabled ? View.VISIBLE : View.INVISIBLE);
            }
        });
        degreeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Switching orientation swaps which bar pair is shown and resets both pairs to 0.4
                // and 0.6 in new arrays. layoutPreviewSize then places the bars for the new
                // orientation.
                vertical = !vertical;
                if (vertical) {
                    degreeToggle.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_deg_v_j, R.drawable.btn_deg_v_e));
                    photoButton.setBackgroundResource(R.drawable.btn_camera_v);
                    snapButton.setBackgroundResource(R.drawable.btn_camera_v);
                } else {
                    degreeToggle.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_deg_h_j, R.drawable.btn_deg_h_e));
                    photoButton.setBackgroundResource(R.drawable.btn_camera_h);
                    snapButton.setBackgroundResource(R.drawable.btn_camera_h);
                }
                verticalRatios = new float[]{0.4f, 0.6f};
                horizontalRatios = new float[]{0.4f, 0.6f};
                layoutPreviewSize(CameraPreview.previewSize[0], CameraPreview.previewSize[1]);
            }
        });
        btnVideoMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // In video mode the photo button gives way to the record toggle, the snapshot
                // button and the timer, and FPS changes are enabled. Leaving video mode calls
                // CameraPreview.resizePreview and shows the picture size again.
                recording = !recording;
                if (recording) {
                    btnVideoMode.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_cam_video2_j, R.drawable.btn_cam_video2_e));
                    btnFpsChange.setEnabled(true);
                    String videoText = MiniCameraUtils.useEnglish ? " Video(" + fpsLabel + "):" : " 動画(" + fpsLabel + "):";
                    videoText += CameraPreview.previewSize[0] + "x" + CameraPreview.previewSize[1] + " ";
                    sizeLabel.setText(videoText);
                    photoButton.setVisibility(View.INVISIBLE);
                    recToggle.setVisibility(View.VISIBLE);
                    snapButton.setVisibility(View.VISIBLE);
                    recTimeLabel.setVisibility(View.VISIBLE);
                    recTimeLabel.setText(formatTime(0));
                } else {
                    CameraPreview.resizePreview();
                    btnVideoMode.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_cam_video1_j, R.drawable.btn_cam_video1_e));
                    btnFpsChange.setEnabled(false);
                    String photoText = MiniCameraUtils.useEnglish ? " Picture:" : " 写真:";
                    photoText += CameraPreview.pictureSize[0] + "x" + CameraPreview.pictureSize[1] + " ";
                    sizeLabel.setText(photoText);
                    photoButton.setVisibility(View.VISIBLE);
                    recToggle.setVisibility(View.INVISIBLE);
                    snapButton.setVisibility(View.INVISIBLE);
                    recTimeLabel.setVisibility(View.INVISIBLE);
                }
            }
        });
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The photo path needs a network connection, mode 1 (no conversion screen open)
                // and storage permission, checked in that order.
                if (!MiniCameraUtils.isNetworkConnected()) {
                    MiniCameraUtils.showCenteredToast("通信機能が必要です。", "Need Net permission");
                    return;
                }
                if (mode != 1) {
                    return;
                }
                if (!MiniCameraUtils.checkStoragePermission(MiniCameraUtils.activity, MiniCameraUtils.appContext)) {
                    MiniCameraUtils.showCenteredToast("ストレージ利用権限が必要です。", "Need strage permission");
                    return;
                }
                CameraPreview.takePicture(new Camera.PictureCallback() {
                    @Override
                    public final void onPictureTaken(byte[] data, Camera camera) {
                        if (data == null) {
                            return;
                        }
                        // BitmapFactory decodes to an immutable bitmap. copy with true gives a
                        // mutable ARGB_8888 bitmap that later steps can draw into.
                        Bitmap rawBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                        rawBitmap = rawBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        processCapturedImage(rawBitmap);
                    }
                });
            }
        });
        recToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!MiniCameraUtils.isNetworkConnected()) {
                    MiniCameraUtils.showCenteredToast("通信機能が必要です。", "Need Net permission");
                    return;
                }
                if (!MiniCameraUtils.checkStoragePermission(MiniCameraUtils.activity, MiniCameraUtils.appContext)) {
                    // Without storage permission the box is unchecked again. That re-enters this
                    // listener with false, which fails the same check and tries to uncheck once
                    // more; the box is already unchecked, so the listener is not called a third
                    // time.
                    recToggle.setChecked(false);
                    MiniCameraUtils.showCenteredToast("ストレージ利用権限が必要です。", "Need strage permission");
                    return;
                }
                // Checked starts a recording, and unchecked asks the running one to stop.
                if (isChecked) {
                    startRecording(recToggle, recTimeLabel);
                    return;
                } else {
                    stopRecording(recToggle);
                    return;
                }
            }
        });
        snapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String errorMessage;
                // A snapshot is refused while the record toggle is checked. It is also refused
                // without storage permission, in which case the toggle is unchecked.
                if (recToggle.isChecked()) {
                    errorMessage = "撮影中です";
                    MiniCameraUtils.showCenteredToast(errorMessage, "now Rec");
                } else if (MiniCameraUtils.checkStoragePermission(MiniCameraUtils.activity, MiniCameraUtils.appContext)) {
                    startSnapshot();
                } else {
                    recToggle.setChecked(false);
                    errorMessage = "ストレージ利用権限が必要です。";
                    MiniCameraUtils.showCenteredToast(errorMessage, "Need strage permission");
                }
            }
        });
        btnFpsChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String dialogTitle = MiniCameraUtils.chooseStringByLanguage("録画FPS(1秒当たりの録画枚数)", "Rec FPS (frame/sec)");
                final String[] fpsOptions = new String[]{"30fps", "24fps", "15fps", "12fps", "10fps", "8fps", "6fps", "5fps", "4fps", "3fps", "2fps", "1fps", "1/2fps (2sec)", "1/3fps (3sec)", "1/4fps (4sec)", "1/5fps (5sec)", "1/8fps (8sec)", "1/10fps (10sec)", "1/15fps (15sec)", "1/20fps (20sec)", "1/30fps (30sec)", "1/60fps (1min)", "1/120fps (2min)", "1/180fps (3min)", "1/300fps (5min)", "1/600fps (10min)", "1/1200fps (20min)", "1/1800fps (30min)", "1/3600fps (60min)"};
                new AlertDialog.Builder(MiniCameraUtils.appContext).setTitle(dialogTitle).setItems(fpsOptions, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        fpsLabel = fpsOptions[which];
                        // Each index follows fpsOptions in order. For 1 fps or faster the delay is
                        // 1000 divided by the rate, truncated: 24 fps gives 41 and 12 fps gives
                        // 83. For the slower rates the delay is the period itself: 1/3 fps gives
                        // 3000 and 1/60 fps, one minute, gives 60000.
                        switch (which) {
                            case 0: {
                                frameIntervalMs = 33;
                                break;
                            }
                            case 1: {
                                frameIntervalMs = 41;
                                break;
                            }
                            case 2: {
                                frameIntervalMs = 66;
                                break;
                            }
                            case 3: {
                                frameIntervalMs = 83;
                                break;
                            }
                            case 4: {
                                frameIntervalMs = 100;
                                break;
                            }
                            case 5: {
                                frameIntervalMs = 125;
                                break;
                            }
                            case 6: {
                                frameIntervalMs = 166;
                                break;
                            }
                            case 7: {
                                frameIntervalMs = 200;
                                break;
                            }
                            case 8: {
                                frameIntervalMs = 250;
                                break;
                            }
                            case 9: {
                                frameIntervalMs = 333;
                                break;
                            }
                            case 10: {
                                frameIntervalMs = 500;
                                break;
                            }
                            case 11: {
                                frameIntervalMs = 1000;
                                break;
                            }
                            case 12: {
                                frameIntervalMs = 2000;
                                break;
                            }
                            case 13: {
                                frameIntervalMs = 3000;
                                break;
                            }
                            case 14: {
                                frameIntervalMs = 4000;
                                break;
                            }
                            case 15: {
                                frameIntervalMs = 5000;
                                break;
                            }
                            case 16: {
                                frameIntervalMs = 8000;
                                break;
                            }
                            case 17: {
                                frameIntervalMs = 10000;
                                break;
                            }
                            case 18: {
                                frameIntervalMs = 15000;
                                break;
                            }
                            case 19: {
                                frameIntervalMs = 20000;
                                break;
                            }
                            case 20: {
                                frameIntervalMs = 30000;
                                break;
                            }
                            case 21: {
                                frameIntervalMs = 60000;
                                break;
                            }
                            case 22: {
                                frameIntervalMs = 120000;
                                break;
                            }
                            case 23: {
                                frameIntervalMs = 180000;
                                break;
                            }
                            case 24: {
                                frameIntervalMs = 300000;
                                break;
                            }
                            case 25: {
                                frameIntervalMs = 600000;
                                break;
                            }
                            case 26: {
                                frameIntervalMs = 1200000;
                                break;
                            }
                            case 27: {
                                frameIntervalMs = 1800000;
                                break;
                            }
                            case 28: {
                                frameIntervalMs = 3600000;
                                break;
                            }
                            default:
                                // An index outside the list sets the label to "error" and leaves
                                // frameIntervalMs unchanged.
                                fpsLabel = "error";
                        }
                        String videoLabel = " 動画(" + fpsLabel + "): ";
                        if (MiniCameraUtils.useEnglish) {
                            videoLabel = " Video(" + fpsLabel + "): ";
                        }
                        videoLabel = videoLabel + CameraPreview.previewSize[0] + "x" + CameraPreview.previewSize[1] + " ";
                        sizeLabel.setText(videoLabel);
                    }
                }).show();
            }
        });
        btnSizeChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String sizeText;
                // The dialog matches the mode: preview sizes while recording is selected, picture
                // sizes otherwise. Each dialog receives the label prefix to rewrite sizeLabel
                // with.
                if (recording) {
                    sizeText = MiniCameraUtils.useEnglish ? " Video(" + fpsLabel + "):" : " 動画(" + fpsLabel + "):";
                    CameraPreview.showPreviewSizeDialog(MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight, sizeLabel, sizeText);
                } else {
                    sizeText = MiniCameraUtils.useEnglish ? " Picture:" : " 写真:";
                    CameraPreview.showPictureSizeDialog(MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight, sizeLabel, sizeText);
                }
            }
        });
        btnCameraSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The preview is attached again after switching, and the label is rebuilt from the
                // new camera's sizes.
                CameraPreview.switchCamera(MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight);
                CameraPreview.attachToContainer(MiniCameraUtils.rootLayout);
                String sizeText;
                if (recording) {
                    sizeText = MiniCameraUtils.useEnglish ? " Video(" + fpsLabel + "):" : " 動画(" + fpsLabel + "):";
                    sizeText = sizeText + CameraPreview.previewSize[0] + "x" + CameraPreview.previewSize[1];
                } else {
                    sizeText = MiniCameraUtils.useEnglish ? " Picture:" : " 写真:";
                    sizeText = sizeText + CameraPreview.pictureSize[0] + "x" + CameraPreview.pictureSize[1];
                }
                sizeText = sizeText + " ";
                sizeLabel.setText(sizeText);
            }
        });
        btnLoadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The Handler is created in the click, which runs on the main thread, so the post
                // below runs the result back on that thread.
                final Handler mainHandler = new Handler();
                if (!MiniCameraUtils.checkStoragePermission(MiniCameraUtils.activity, MiniCameraUtils.appContext))
                    return;
                final FilePicker picker = new FilePicker(MiniCameraUtils.appContext, MiniCameraUtils.rootLayout, MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight);
                // Picking and decoding run on a worker thread. Only processCapturedImage and the
                // toast run on the main thread. An empty or missing choice ends the thread
                // quietly.
                Thread loadThread = new Thread(new Runnable() {
                    public final void run() {
                        final String[] selected = picker.pickFolder(MiniCameraUtils.rootDir);
                        if (selected == null || selected.length <= 0)
                            return;
                        File file = new File(selected[0]);
                        if (!file.exists()) {
                            return;
                        }
                        // The image is loaded bounded by the current picture size. The -1 argument
                        // is passed through to BlurFilter.loadScaledBitmap.
                        final Bitmap bmp = BlurFilter.loadScaledBitmap(selected[0], -1, CameraPreview.pictureSize[0], CameraPreview.pictureSize[1]);
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (bmp != null) {
                                    processCapturedImage(bmp);
                                } else {
                                    MiniCameraUtils.showCenteredToast("画像が読み込めません", "Cannot load image");
                                }
                            }
                        });
                    }
                });
                loadThread.start();
            }
        });
    }

    // Convert individual recorded frames into an AVI file.
    static void saveVideoAsync(final String inputPath, final int fps, final Rect blurRegion, final boolean portrait, final int saturation, final boolean sliceToSquare) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                String fileName = null;
                final String destPath = MiniCameraUtils.rootDir + "/" + (fileName != null ? fileName : inputPath.substring(inputPath.lastIndexOf("/") + 1) + ".avi");
                if (new File(destPath).exists()) {
                    String promptJa = "同名のファイルが存在します。\n上書きしますか？\n" + destPath;
                    String promptEn = "Exist same name.\nOverwrite?\n" + destPath;
                    // The choice dialog is shown from this worker thread and returns the chosen
                    // index. Anything but 0, the overwrite button, ends the conversion with no
                    // change.
                    int choice = MiniCameraUtils.showChoiceDialog(promptJa, promptEn, "上書き", "Overwrite", "キャンセル", "Cancel");
                    if (choice != 0) {
                        return;
                    }
                }
                new File(destPath).delete();
                File inputDir = new File(inputPath);
                // One less than the number of entries in the frame folder. Frames are read as
                // 1.frm up to this count.
                int totalFrames = inputDir.list().length - 1;
                DualProgressDialog progressDialog = new DualProgressDialog(totalFrames, "", "");
                progressDialog.max = totalFrames;
                progressDialog.percentMode = false;
                final int[] delaySchedule = new int[4];
                // Only a name with exactly one '@' is parsed. "clip@8fps" sets the first slot to
                // 8, "clip@5sec" the second to 5 and "clip@2min" the third to 2. Every other slot,
                // including the fourth, stays 0.
                String[] folderInfo = inputPath.split("@");
                if (folderInfo.length == 2) {
                    if (folderInfo[1].endsWith("fps")) {
                        int idx = folderInfo[1].lastIndexOf("fps");
                        String sub = folderInfo[1].substring(0, idx);
                        delaySchedule[0] = Integer.valueOf(sub);
                    } else if (folderInfo[1].endsWith("sec")) {
                        delaySchedule[1] = Integer.valueOf(folderInfo[1].replace("sec", ""));
                    } else if (folderInfo[1].endsWith("min")) {
                        delaySchedule[2] = Integer.valueOf(folderInfo[1].replace("min", ""));
                    }
                }
                Bitmap logo = BitmapFactory.decodeResource(MiniCameraUtils.resources, R.drawable.logo);
                // encodeState keeps the encoder running until stopped.
                final EncodeState encodeState = new EncodeState();
                int frameRate = fps;
                encodeState.stopped = false;
                encodeState.saving = true;
                encodeState.frameReady = true;
                encodeState.savedPartially = false;
                encodeState.exceededLimit = false;
                String outPath = destPath.endsWith(".avi") ? destPath : destPath + ".avi";
                String videoFileName = outPath.substring(outPath.lastIndexOf("/") + 1);
                // A rate of 0 falls back to 24 before the division. The interval is in
                // microseconds: 24 gives 41666 and 8 gives 125000.
                if (frameRate == 0)
                    frameRate = 24;
                int frameInterval = 1000000 / frameRate;
                String parentDir = outPath.substring(0, outPath.lastIndexOf("/"));
                if (!new File(parentDir).exists()) {
                    new File(parentDir).mkdirs();
                }
                // A file still at the output path is removed through ImageFileManager.deleteVideo
                // before encoding starts.
                if (new File(outPath).exists()) {
                    ImageFileManager.deleteVideo(outPath, MiniCameraUtils.appContext);
                }
                // EncodeWorker gets the schedule, interval and progress dialog. Frames reach it
                // one at a time through encodeState.frame.
                Thread encoderThread = new Thread(new EncodeWorker(encodeState, outPath, frameInterval, delaySchedule, frameRate, totalFrames, progressDialog));
                encoderThread.start();
                // Pauses half a second after starting the encoder thread, before the first frame
                // is produced.
                MiniCameraUtils.sleepMillis(500);
                // The loop ends early at the first missing or undecodable frame. Frames already
                // handed over are still encoded.
                for (int i = 1; i <= totalFrames; i++) {
                    String framePath = inputPath + "/" + i + ".frm";
                    File frameFile = new File(framePath);
                    if (!frameFile.exists()) {
                        break;
                    }
                    Bitmap frame = BitmapFactory.decodeFile(framePath);
                    if (frame == null)
                        break;
                    if (sliceToSquare) {
                        int side = Math.min(frame.getWidth(), frame.getHeight());
                        frame = Bitmap.createBitmap(frame, (frame.getWidth() - side) / 2, (frame.getHeight() - side) / 2, side, side, null, true);
                    }
                    // A mutable ARGB_8888 copy is made before BlurFilter.applyBlur works on it,
                    // with the progress dialog passed in.
                    Bitmap processed = frame.copy(Bitmap.Config.ARGB_8888, true);
                    BlurFilter.applyBlur(processed, blurRegion, portrait, saturation, progressDialog, false);
                    // A portrait frame is turned 90 degrees. If that runs out of memory,
                    // the unrotated frame is kept.
                    if (portrait) {
                        try {
                            Matrix rot = new Matrix();
                            rot.setRotate(90.0f);
                            processed = Bitmap.createBitmap(processed, 0, 0, processed.getWidth(), processed.getHeight(), rot, true);
                        } catch (OutOfMemoryError oom) {
                        }
                    }
                    if (logo != null) {
                        // The logo is capped at two thirds of the frame width and one eighth of
                        // its height. A 600 by 200 logo on a 640 by 480 frame becomes 426 by 60.
                        // It is drawn at the bottom-right corner with alpha 80 out of 255.
                        int logoWidth = Math.min(logo.getWidth(), processed.getWidth() * 2 / 3);
                        int logoHeight = Math.min(logo.getHeight(), processed.getHeight() / 8);
                        Bitmap logoScaled = (logoWidth == logo.getWidth() && logoHeight == logo.getHeight()) ? logo : ImageUtils.scaleBitmap(logo, logoWidth, logoHeight);
                        Paint logoPaint = new Paint();
                        logoPaint.setAlpha(80);
                        Canvas logoCanvas = new Canvas(processed);
                        logoCanvas.drawBitmap(logoScaled, processed.getWidth() - logoScaled.getWidth(), processed.getHeight() - logoScaled.getHeight(), logoPaint);
                    }
                    // Handshake with the encoder: wait until it has taken the previous frame,
                    // which sets frame back to null, or has stopped. Only then is the next
                    // frame handed over. Once it has stopped, no more frames are produced.
                    while (encodeState.frame != null && encodeState.saving) {
                        MiniCameraUtils.sleepMillis(10);
                    }
                    if (!encodeState.saving)
                        break;
                    encodeState.frame = processed;
                }
                // Waits for the last frame to be taken, then sets stopped. It then waits for the
                // encoder to clear saving before the dialog is closed.
                while (encodeState.frame != null && encodeState.saving)
                    MiniCameraUtils.sleepMillis(10);
                // stopped is set only after the last frame has been taken or the encoder has quit,
                // so no handed-over frame is dropped.
                encodeState.stopped = true;
                while (encodeState.saving)
                    MiniCameraUtils.sleepMillis(10);
                // The progress dialog is cancelled only after the encoder has cleared saving.
                progressDialog.cancel();
                // The source frames are offered for deletion only when the encoder left
                // savedPartially false.
                if (!encodeState.savedPartially) {
                    String deleteQuestionJa = "変換前のデータを削除しますか？";
                    String deleteQuestionEn = "Delete the original data?";
                    if (MiniCameraUtils.showChoiceDialog(deleteQuestionJa, deleteQuestionEn, "はい", "Yes", "いいえ", "No") == 0) {
                        new ImageFileManager().deleteRecursively(inputPath);
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the outdoor key from dir/state.dat. Any text other than "true" in any letter case
     * reads as false, and a missing file or key keeps the current field.
     */
    static boolean loadOutdoor(String dir) {
        String value = readState(dir, "outdoor");
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return outdoor;
    }

    /**
     * Repeats the last layout with the cached sizes. Without force, the divider and cross are
     * rebuilt only if previewLayout does not exist yet.
     */
    public static void relayoutPreview() {
        layoutPreview(previewSize[0], previewSize[1], screenSize[0], screenSize[1], false);
    }

    /**
     * Reads the square key that saveState writes. A missing file or key keeps squareOutput.
     */
    static boolean loadSquare(String dir) {
        String value = readState(dir, "square");
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return squareOutput;
    }

    /**
     * Lists the files in rootDir that AviFilenameFilter accepts, shown without their extension and
     * sorted by name. With no matches, a toast is shown and no dialog opens.
     */
    static void showConvertedList() {
        File exportDir = new File(MiniCameraUtils.rootDir);
        String[] avis = exportDir.list(new AviFilenameFilter());
        if (avis == null || avis.length == 0) {
            MiniCameraUtils.showCenteredToast("動画が見つかりません", "Video not found");
            return;
        }
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < avis.length; i++) {
            // Drops the last four characters, the length of ".avi", so "clip.avi" is shown as
            // "clip".
            names.add(avis[i].substring(0, avis[i].length() - 4));
        }
        Collections.sort(names);
        String[] displayNames = new String[names.size()];
        for (int i = 0; i < displayNames.length; i++)
            displayNames[i] = names.get(i);
        MenuDialog dlg = new MenuDialog(MiniCameraUtils.appContext, displayNames
                , MiniCameraUtils.chooseStringByLanguage("ミニチュア動画","Miniture movie")
                , MiniCameraUtils.screenSize, MiniCameraUtils.screenHeight);
        MiniCameraUtils.dialog = dlg.dialogBuilder.show();
        // The listener gets the sorted names, so item i stands for displayNames[i]. The loop bound
        // equals the number of names.
        FileItemClickListener listener = new FileItemClickListener(displayNames);
        for (int i = 0; i < avis.length; i++)
            dlg.items[i].setOnClickListener(listener);
    }

    /**
     * saveState writes gideY_0 and gideY_1 from horizontalRatios, and the fallback uses the same
     * array. Both keys must be present, or the current values are returned. The file is opened
     * once for each key. Float.valueOf throws on text that is not a number.
     */
    static float[] loadGuideY(String dir) {
        String first = readState(dir, "gideY_0");
        String second = readState(dir, "gideY_1");
        if (first != null && second != null) {
            return new float[]{Float.valueOf(first), Float.valueOf(second)};
        }
        return new float[]{horizontalRatios[0], horizontalRatios[1]};
    }

    /**
     * Lists the folders in captureDir that FrameFolderFilter accepts, sorted and shown by name.
     * With none, a toast is shown and no dialog opens.
     */
    static void showUnconvertedList() {
        File saveDirFile = new File(MiniCameraUtils.captureDir);
        String[] dirs = saveDirFile.list(new FrameFolderFilter());
        if (dirs == null || dirs.length == 0) {
            MiniCameraUtils.showCenteredToast("動画が見つかりません", "Video not found");
            return;
        }
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < dirs.length; i++) {
            names.add(dirs[i]);
        }
        Collections.sort(names);
        String[] displayNames = new String[names.size()];
        for (int i = 0; i < displayNames.length; i++)
            displayNames[i] = names.get(i);
        MenuDialog dlg = new MenuDialog(MiniCameraUtils.appContext, displayNames
                , MiniCameraUtils.chooseStringByLanguage("変換前動画","No convert movie")
                , MiniCameraUtils.screenSize, MiniCameraUtils.screenHeight);
        MiniCameraUtils.dialog = dlg.dialogBuilder.show();
        // Item i stands for displayNames[i], the sorted folder names.
        FramePreviewClickListener listener = new FramePreviewClickListener(displayNames);
        for (int i = 0; i < dirs.length; i++)
            dlg.items[i].setOnClickListener(listener);
    }

    /**
     * saveState writes gideX_0 and gideX_1 from verticalRatios, and the fallback uses the same
     * array. Both keys must be present, or the current values are returned.
     */
    static float[] loadGuideX(String dir) {
        String first = readState(dir, "gideX_0");
        String second = readState(dir, "gideX_1");
        if (first != null && second != null) {
            return new float[]{Float.valueOf(first), Float.valueOf(second)};
        }
        return new float[]{verticalRatios[0], verticalRatios[1]};
    }

    /**
     * Shows six settings items in the chosen language, each followed by its current value: play
     * rate, the two blur strengths, square output and conversion speed. SettingsMenuClickListener
     * handles all six, and the dialog is stored in MiniCameraUtils.dialog.
     */
    static void showSettings() {
        String[] settingItems = new String[]{"(言語 / Language)"
                , "デフォルト再生レート: "
                , "色調補正(風景): "
                , "色調補正(室内): "
                , "正方形で加工: "
                , "変換方法: "};
        if (MiniCameraUtils.useEnglish) {
            settingItems = new String[]{"(Language / 言語)"
                    , "Default play rate:"
                    , "Hue(outdoor):"
                    , "Hue(indoor)"
                    , "Output square: "
                    , "Convert: "};
        }
        settingItems[1] = settingItems[1] + defaultPlayRate + "fps";
        settingItems[2] = settingItems[2] + BlurFilter.highStrength;
        settingItems[3] = settingItems[3] + BlurFilter.lowStrength;
        if (squareOutput)
            settingItems[4] = settingItems[4] + "ON";
        else
            settingItems[4] = settingItems[4] + "OFF";
        if (normalSpeed)
            settingItems[5] = settingItems[5] + MiniCameraUtils.chooseStringByLanguage("普通", "Normal");
        else
            settingItems[5] = settingItems[5] + MiniCameraUtils.chooseStringByLanguage("高速", "Hi-speed");
        MenuDialog dlg = new MenuDialog(MiniCameraUtils.appContext, settingItems
                , MiniCameraUtils.chooseStringByLanguage("設定", "Setting")
                , MiniCameraUtils.screenSize, MiniCameraUtils.screenHeight);
        MiniCameraUtils.dialog = dlg.dialogBuilder.show();
        SettingsMenuClickListener listener = new SettingsMenuClickListener();
        // The bound of 6 matches the length of settingItems in both languages.
        for (int i = 0; i < 6; i++)
            dlg.items[i].setOnClickListener(listener);
    }

    /**
     * Builds the about text in the chosen language and shows it in an AlertDialog. It is not
     * stored in MiniCameraUtils.dialog, and its two buttons use the two store listeners.
     */
    static void showAbout() {
        String aboutText = "";
        aboutText += MiniCameraUtils.useEnglish ?
                "This app is as a limitation of the free version\n" +
                "･Required communication function as advertisement display\n" +
                "･Insert logo when outputting video\n" +
                "there is.\n" +
                "In the Pro version, the above restrictions are removed, and the communication function authority is also unnecessary.\n" +
                "Other actions are the same including bugs, so please try after sufficiently testing.\n\n" +
                "And, " :
                "このアプリは無料版の制限として\n" +
                "･広告表示として通信機能必須\n" +
                "･動画出力時、ロゴ挿入\n" +
                "があります。\n" +
                "Pro版では上記制限がなくなり、また通信機能の権限も不要となっています。\n" +
                "これ以外の動作はバグを含め、全く同じですので十分お試しされたうえでご検討ください。\n\n" +
                "また、";
        if (!MiniCameraUtils.useEnglish)
            aboutText += "このアプリは、画像編集アプリ「PhotoMix Next」のミニチュア変換機能を移植し、特化させたアプリです。\n" +
                    "ミニチュア画像化も含め、もっと本格的に画像編集を楽しみたい方は、そちらをご利用ください。\n" +
                    "下の「PhotoMix」でGooglePlayのPhotoMixNextのページを表示します。";
        else
            aboutText += "This application is an application that ported and specialized the miniature conversion function of the image editing application [PhotoMix Next].\n" +
                    "If you want to enjoy full-scale image editing, including miniature imaging, please use that.\n" +
                    "Display [PhotoMixNext] page of GooglePlay in [PhotoMix] below.";
        String proLabel = MiniCameraUtils.chooseStringByLanguage("Pro版へ", "Go to Pro");
        new AlertDialog.Builder(MiniCameraUtils.appContext)
                .setMessage(aboutText)
                .setPositiveButton(MiniCameraUtils.chooseStringByLanguage("[PR] PhotoMix", "[PR] PhotoMix"), new OpenPhotomixStoreListener())
                .setNeutralButton(proLabel, new OpenProStoreListener())
                .show();
    }

    /**
     * Rewrites file/state.dat with eight key=value lines. The keys square, vertical, outdoor,
     * gideX_0/1 and gideY_0/1 are the ones the load methods read. Returns false when opening or
     * writing throws. Flush and close run in finally either way.
     */
    static boolean saveState(String file) {
        File stateFile = new File(file + "/state.dat");
        BufferedWriter bw = null;
        try {
            // false means the file is truncated, so each save replaces the whole file.
            OutputStreamWriter outWriter = new OutputStreamWriter(new FileOutputStream(stateFile, false), "UTF-8");
            bw = new BufferedWriter(outWriter);
            bw.write("rec_fps=" + fpsLabel);
            bw.newLine();
            bw.write("square=" + squareOutput);
            bw.newLine();
            bw.write("vertical=" + vertical);
            bw.newLine();
            bw.write("outdoor=" + outdoor);
            bw.newLine();
            // The gideX keys come from verticalRatios and the gideY keys from horizontalRatios,
            // matching loadGuideX and loadGuideY.
            bw.write("gideX_0=" + verticalRatios[0]);
            bw.newLine();
            bw.write("gideX_1=" + verticalRatios[1]);
            bw.newLine();
            bw.write("gideY_0=" + horizontalRatios[0]);
            bw.newLine();
            bw.write("gideY_1=" + horizontalRatios[1]);
            bw.newLine();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (bw != null) {
                try {
                    bw.flush();
                } catch (IOException e) {
                }
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    static void startSnapshot() {
        // Camera.setPreviewCallback hands each preview frame to the callback until it is replaced
        // or cleared. OneShotCaptureCallback receives the frames from the next one on.
        CameraPreview.camera.setPreviewCallback(new OneShotCaptureCallback());
    }

    /**
     * Clears busy so startRecording accepts a new run. It always returns false.
     */
    static boolean endRecording() {
        busy = false;
        return false;
    }

    /**
     * Holds what the convert screen needs after openConvertScreen returns: the saved camera screen
     * state, the views, and the one-element arrays shared with the listeners.
     */
    static final class ConvertSession {
        final boolean previewWasEnabled;
        final float[] savedVertical;
        final float[] savedHorizontal;
        final boolean vertical;
        final FrameLayout layout;
        final Bitmap[] bitmaps;
        /**
         * openConvertScreen passes squareFlag here. When it is set, processInBackground
         * centre-crops again before blurring.
         */
        final boolean[] flags;
        /**
         * openConvertScreen passes the blur strength array here, and its first value goes to
         * applyBlur.
         */
        final int[] sizes;
        final Button saveButton;
        final Button shareButton;
        /**
         * openConvertScreen passes its preview (reconvert) button here. It is enabled after a
         * failed conversion and disabled after a successful one.
         */
        final Button reshootButton;
        /**
         * openConvertScreen passes the converted flag here: true after a successful blur, false
         * after a failure.
         */
        final boolean[] busy;
        final int[] widths;
        final int[] heights;
        /**
         * openConvertScreen passes the image area height here, the screen minus one button row. It
         * is used to centre the image vertically.
         */
        final int screenHeight;
        final ImageView imageView;

        ConvertSession(boolean previewWasEnabled, float[] savedVertical,
                       float[] savedHorizontal, boolean vertical,
                       FrameLayout layout, Bitmap[] bitmaps, boolean[] flags,
                       int[] sizes, Button saveButton, Button shareButton,
                       Button reshootButton, boolean[] busy, int[] widths,
                       int[] heights, int screenHeight, ImageView imageView) {
            this.previewWasEnabled = previewWasEnabled;
            this.savedVertical = savedVertical;
            this.savedHorizontal = savedHorizontal;
            this.vertical = vertical;
            this.layout = layout;
            this.bitmaps = bitmaps;
            this.flags = flags;
            this.sizes = sizes;
            this.saveButton = saveButton;
            this.shareButton = shareButton;
            this.reshootButton = reshootButton;
            this.busy = busy;
            this.widths = widths;
            this.heights = heights;
            this.screenHeight = screenHeight;
            this.imageView = imageView;
        }

        // Restore the camera preview state and release converted bitmap.
        final void restoreState() {
            CameraPanel.previewEnabled = previewWasEnabled;
            // Clones again, so a later restore starts from the same saved values even after this
            // state is changed.
            verticalRatios = savedVertical.clone();
            horizontalRatios = savedHorizontal.clone();
            CameraPanel.vertical = vertical;
            MiniCameraUtils.rootLayout.removeView(layout);
            // Emptying the convert layout frees previewLayout from its parent. That must happen
            // before recordLayout can add it back.
            layout.removeAllViews();
            recordLayout.addView(previewLayout, MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight);
            previewLayout.setVisibility(View.VISIBLE);
            // Forced relayout with the camera preview size and the full screen, so the guides
            // match the camera screen again.
            layoutPreview(CameraPreview.previewSize[0], CameraPreview.previewSize[1],
                    MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight, true);
            CameraPreview.attachToContainer(MiniCameraUtils.rootLayout);
            // The shown bitmap is recycled once. The guard skips a null or already recycled
            // bitmap.
            if (bitmaps[0] != null && !bitmaps[0].isRecycled()) {
                bitmaps[0].recycle();
            }
            // Back to mode 1, so the camera photo button accepts taps again.
            mode = 1;
        }

        // Perform blur/processing on a background thread and update the preview image.
        final void processInBackground(final boolean restoreOnFail, final boolean showProgress) {
            new Thread(new Runnable() {
                public final void run() {
                    // When the crop was already done in openConvertScreen, the side equals both
                    // dimensions, so the offsets are 0 and the size does not change.
                    if (flags[0]) {
                        int side = Math.min(bitmaps[0].getWidth(), bitmaps[0].getHeight());
                        bitmaps[0] = Bitmap.createBitmap(bitmaps[0],
                                (bitmaps[0].getWidth() - side) / 2,
                                (bitmaps[0].getHeight() - side) / 2,
                                side, side, null, true);
                    }
                    int imageWidth = bitmaps[0].getWidth();
                    int imageHeight = bitmaps[0].getHeight();
                    boolean success;
                    try {
                        // The blur rectangle uses the current static ratios, including drags made
                        // on this screen. horizontalRatios give left and right, verticalRatios
                        // give top and bottom. A 1000 by 800 image with 0.4 and 0.6 in both gives
                        // (400, 320, 600, 480).
                        Rect region = new Rect(
                                (int) (horizontalRatios[0] * imageWidth),
                                (int) (verticalRatios[0] * imageHeight),
                                (int) (imageWidth * horizontalRatios[1]),
                                (int) (imageHeight * verticalRatios[1]));
                        success = BlurFilter.applyBlur(bitmaps[0],
                                region, CameraPanel.vertical, sizes[0],
                                null, showProgress);
                    } catch (OutOfMemoryError ex) {
                        MiniCameraUtils.showToast("メモリ不足です", "Out of memory");
                        success = false;
                    }
                    final boolean ok = success;
                    // The views change only in the posted runnable, because Android views must be
                    // updated on the main thread.
                    MiniCameraUtils.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (!ok) {
                                // On failure, restoreOnFail decides whether the camera screen
                                // comes back. Save and share are disabled, the reconvert button is
                                // enabled and the flag is cleared.
                                if (restoreOnFail) {
                                    restoreState();
                                }
                                saveButton.setEnabled(false);
                                shareButton.setEnabled(false);
                                reshootButton.setEnabled(true);
                                busy[0] = false;
                                return;
                            }
                            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
                                    widths[0], heights[0], Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                            // Centres the image in the area above the buttons. An areaHeight of
                            // 1760 and a height of 1080 give a top margin of 340.
                            imgParams.topMargin = (screenHeight - heights[0]) / 2;
                            imageView.setLayoutParams(imgParams);
                            imageView.setImageBitmap(bitmaps[0]);
                            saveButton.setEnabled(true);
                            shareButton.setEnabled(true);
                            reshootButton.setEnabled(false);
                            // After a successful blur the guides are hidden and previewEnabled is
                            // cleared, so the overlay drag handler ignores touches.
                            previewLayout.setVisibility(View.INVISIBLE);
                            previewEnabled = false;
                            busy[0] = true;
                        }
                    });
                }
            }).start();
        }
    }

}
