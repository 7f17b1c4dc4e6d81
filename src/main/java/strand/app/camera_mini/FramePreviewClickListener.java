/*
 * Opens a preview dialog for one folder of captured frames, picked by the id of the tapped view,
 * and shows its first frame scaled into a layout sized from the screen. While the dialog is open,
 * CameraPanel's orientation and guide ratios are replaced by the values saved in the folder, and
 * CameraPanel.previewLayout is moved onto the image as an overlay. The dialog's cancel listener
 * puts all of these back, and the convert, delete and close buttons all leave through cancel.
 * Tapping the image plays the frames on a worker thread. The other buttons change the play rate or
 * settings, run a one-frame test, convert, or delete the folder.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Keeps the array it is given and reads names from it only when a click arrives, so the names in
 * use are those present at click time.
 */
final class FramePreviewClickListener
        implements View.OnClickListener {
    final String[] folderNameArray;

    FramePreviewClickListener(String[] folderNameArray) {
        this.folderNameArray = folderNameArray;
    }

    @Override
    public final void onClick(View view) {
        // Dialog size is 80% of the screen's width by 80% of its height. For 1080 x 1920 that gives
        // 864 x 1536 and unit 76, so the button strip is 152, the control row is 228 and the image
        // gets 1536 - 152 - 228 = 1156.
        int calcWidth = MiniCameraUtils.screenWidth * 8 / 10;
        int calcHeight = MiniCameraUtils.screenHeight * 8 / 10;
        int unitHeight = calcHeight / 20;
        int buttonHeight = unitHeight * 2;
        int controlHeight = unitHeight * 3;
        final int imageHeight = calcHeight - buttonHeight - controlHeight;
        final int imageWidth = MiniCameraUtils.screenWidth * 8 / 10;
        // The tapped view's id is used directly as the array index, so list entries must carry ids
        // 0, 1, 2… in the same order as folderNameArray.
        final String folderPath = MiniCameraUtils.captureDir + "/" + this.folderNameArray[view.getId()];
        // 1.frm is the first frame. If it is missing there is nothing to show, so a toast appears
        // and no dialog is built.
        if (!new File(folderPath + "/1.frm").exists()) {
            MiniCameraUtils.showCenteredToast(
                    "フレームデータが見つかりません",
                    "Not found frame data");
            return;
        }
        // The frame is loaded with the image area as its bounds. A null result is handled the same
        // way as a missing file.
        final Bitmap bitmap = BlurFilter.loadScaledBitmap(
                folderPath + "/1.frm", 0, imageWidth, imageHeight);
        if (bitmap == null) {
            MiniCameraUtils.showCenteredToast(
                    "フレームデータが見つかりません",
                    "Not found frame data");
            return;
        }
        // int建て配列にすると、変数が書き換え可能になる。
        final int[] playRate = new int[]{
                CameraPanel.defaultPlayRate
        };
        // The shooter text is whatever follows the last "@" in the folder name, shown after the
        // Rec label. For example, "clip@24" gives "24". If the name has no "@", or its only "@" is
        // the first character, the text is empty.
        String shooterString = this.folderNameArray[view.getId()].lastIndexOf("@") > 0
                ? this.folderNameArray[view.getId()].substring(this.folderNameArray[view.getId()].lastIndexOf("@") + 1) : "";
        // Frames are read later as 1.frm through totalNumber.frm. The count is one less than the
        // number of entries in the folder.
        final int totalNumber = new File(folderPath).list().length - 1;
        // Holds the frame's full width and height. These are used in the info text and to scale
        // the convert rectangle, while the displayed bitmap may be smaller.
        final int[] imageSize = BlurFilter.readImageSize(folderPath + "/1.frm");

        final boolean[] playing = new boolean[]{false};
        // Saves CameraPanel's orientation and ratios before the next lines overwrite them. The
        // arrays are cloned so that later in-place edits cannot change the saved copies, and
        // onCancel writes them back.
        final boolean mVertical = CameraPanel.vertical;
        final float[] mVerticalRatios = CameraPanel.verticalRatios.clone();
        final float[] mHorizontalRatios = CameraPanel.horizontalRatios.clone();
        // Replaced with the folder's saved orientation so that the guides and test render match
        // the recording.
        CameraPanel.vertical = CameraPanel.loadVertical(folderPath);
        final boolean[] outdoor = new boolean[]{CameraPanel.loadOutdoor(folderPath)};
        final ImageView imageView;
        final boolean[] square = new boolean[]{CameraPanel.loadSquare(folderPath)};
        // Hue starts at the high or low preset depending on outdoor. Later it may be any value
        // from 0 to 100 chosen in the settings menu.
        final int[] hue = new int[]{outdoor[0] ? BlurFilter.highStrength : BlurFilter.lowStrength};
        CameraPanel.verticalRatios = CameraPanel.loadGuideX(folderPath);
        CameraPanel.horizontalRatios = CameraPanel.loadGuideY(folderPath);
        String shootInfoHeader = MiniCameraUtils.chooseStringByLanguage(
                "再生:", "Play:");
        String infoString = shootInfoHeader + playRate[0] + "fps";
        shootInfoHeader = MiniCameraUtils.chooseStringByLanguage(
                "録画:", "Rec:");
        infoString = infoString + " / " + shootInfoHeader + shooterString;
        shootInfoHeader = MiniCameraUtils.chooseStringByLanguage(
                "枚)", "frames)");
        infoString = infoString + " (" + totalNumber + shootInfoHeader;
        infoString = infoString + " / " + imageSize[0] + "x" + imageSize[1];
        // Text up to the image size. Whenever they change, its play rate is replaced and the hue
        // and square parts are appended again.
        final String sizeInfo = infoString;
        shootInfoHeader = MiniCameraUtils.chooseStringByLanguage(
                "補正:", "Hue:");
        infoString = infoString + " / " + shootInfoHeader + hue[0];
        if (square[0]) {
            shootInfoHeader = MiniCameraUtils.chooseStringByLanguage(
                    "正方形", "Square");
            infoString = infoString + " / " + shootInfoHeader;
        }
        // An Android view can have only one parent, so previewLayout must leave recordLayout
        // before it is added to frameLayout below.
        CameraPanel.recordLayout.removeView(CameraPanel.previewLayout);
        final FrameLayout frameLayout = new FrameLayout(MiniCameraUtils.appContext);
        final ViewFactory viewFactory = new ViewFactory();
        imageView = new ImageView(MiniCameraUtils.appContext);
        imageView.setImageBitmap(bitmap);
        float textSize = unitHeight;
        // This text is rebuilt from sizeInfo whenever the play rate, hue or square setting
        // changes.
        final TextView infoTextView = viewFactory.createTextView(
                infoString, infoString, textSize, -986896, 0);
        // Starts at frame 1. During playback the worker thread changes it to the current frame
        // number, or to "error".
        final TextView frameCounter = viewFactory.createTextView(
                " " + 1 + " ", null, textSize, -986896, Integer.MIN_VALUE);
        viewFactory.createTextView(
                "", "", textSize, 0, 0);
        final Button convertButton = viewFactory.createButton(
                "変換開始", "Convert", textSize);
        final Button speedButton = viewFactory.createButton(
                "速度変更", "Speed change", textSize);
        final Button settingButton = viewFactory.createButton(
                "設定", "Setting", textSize);
        final Button deleteButton = viewFactory.createButton(
                "削除", "Delete", textSize);
        final Button endButton = viewFactory.createButton(
                "閉じる", "Close", textSize);
        // This button shows a drawable chosen by language instead of a text label.
        final Button previewButton = new Button(MiniCameraUtils.appContext);
        previewButton.setBackgroundResource(MiniCameraUtils.chooseIntByLanguage(R.drawable.btn_preview_j, R.drawable.btn_preview_e));
        ViewFactory.addViewWithMargins(frameLayout, infoTextView, ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
        // layoutY stacks the rows from the top: the info strip, then the image, then the control
        // row. With the 1080 x 1920 figures, the image starts at 152 and the controls at 152 +
        // 1156 = 1308.
        int layoutY = 0;
        layoutY += buttonHeight;
        ViewFactory.addViewWithMargins(frameLayout, imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, layoutY, 0, 0);
        layoutY += imageHeight;
        // The five buttons share the control row equally. For a width of 864, each is 172 wide, at
        // x = 0, 172, 345, 518 and 691 after integer division.
        ViewFactory.addViewAtTopLeft(frameLayout, convertButton, calcWidth / 5, controlHeight, 0, layoutY);
        ViewFactory.addViewAtTopLeft(frameLayout, speedButton, calcWidth / 5, controlHeight, calcWidth * 1 / 5, layoutY);
        ViewFactory.addViewAtTopLeft(frameLayout, settingButton, calcWidth / 5, controlHeight, calcWidth * 2 / 5, layoutY);
        ViewFactory.addViewAtTopLeft(frameLayout, deleteButton, calcWidth / 5, controlHeight, calcWidth * 3 / 5, layoutY);
        ViewFactory.addViewAtTopLeft(frameLayout, endButton, calcWidth / 5, controlHeight, calcWidth * 4 / 5, layoutY);
        ViewFactory.addViewWithMargins(frameLayout, previewButton, controlHeight, controlHeight, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, controlHeight / 10, controlHeight * 11 / 10);
        // The overlay gets the bitmap's exact size and the same top offset as the image, so the
        // guides line up with the picture. layoutPreview is then given the bitmap size both as the
        // preview size and as the area size.
        ViewFactory.addViewWithMargins(frameLayout, CameraPanel.previewLayout, bitmap.getWidth(), bitmap.getHeight(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, buttonHeight, 0, 0);
        CameraPanel.layoutPreview(bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), true);
        ViewFactory.addViewWithMargins(frameLayout, frameCounter, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, controlHeight);
        ViewFactory.addColoredView(frameLayout, calcWidth, calcHeight, -14671840);
        // The dialog is shown at once, and the button listeners below are attached afterward. The
        // cancel listener is the only place where the borrowed CameraPanel state is restored.
        final AlertDialog alertDialog = new AlertDialog.Builder(MiniCameraUtils.appContext, R.style.AppTheme_DialogTheme)
                .setView(frameLayout)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Clearing playing stops any running playback loop. removeAllViews also
                        // detaches previewLayout from frameLayout, which must happen before it can
                        // be added back to recordLayout below.
                        playing[0] = false;
                        frameLayout.removeAllViews();
                        CameraPanel.vertical = mVertical;
                        CameraPanel.verticalRatios = mVerticalRatios;
                        CameraPanel.horizontalRatios = mHorizontalRatios;
                        // The preview layout goes back into recordLayout at index 2, sized to the
                        // full screenWidth x screenHeight area, and is laid out for the camera preview size
                        // again.
                        CameraPanel.recordLayout.addView(CameraPanel.previewLayout, 2, new FrameLayout.LayoutParams(MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight));
                        CameraPanel.layoutPreview(CameraPreview.previewSize[0], CameraPreview.previewSize[1], MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight, true);
                    }
                }).show();
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The test render runs off the UI thread. Only the result dialog is built on the
                // main thread.
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        Bitmap bitmapThumb;
                        // In square mode, the largest centered square is cut out. For an 800 x 600
                        // frame, side = 600 and the crop starts at x = 100, y = 0.
                        if (square[0]) {
                            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                            bitmapThumb = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side, null, true);
                        } else {
                            // A mutable copy is made so that applyBlur works on it and leaves the
                            // displayed bitmap untouched.
                            bitmapThumb = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                        int width = bitmapThumb.getWidth();
                        int height = bitmapThumb.getHeight();
                        final ProgressDialogHelper progressDialogHelper = new ProgressDialogHelper(height, "", "%");
                        try {
                            // The guide ratios are scaled to this thumbnail's size. For a width of
                            // 600 with horizontal ratios 0.4 and 0.6, the rectangle spans x = 240
                            // to 360.
                            BlurFilter.applyBlur(
                                    bitmapThumb,
                                    new Rect(
                                            (int) (width * CameraPanel.horizontalRatios[0]),
                                            (int) (height * CameraPanel.verticalRatios[0]),
                                            (int) (width * CameraPanel.horizontalRatios[1]),
                                            (int) (height * CameraPanel.verticalRatios[1]))
                                    , CameraPanel.vertical, hue[0], null, CameraPanel.normalSpeed
                            );
                        } catch (OutOfMemoryError outOfMemoryError) {
                            // After an out-of-memory error, only a toast is shown. Processing
                            // continues, and the thumbnail is still displayed below in whatever
                            // state it reached.
                            MiniCameraUtils.showToast(
                                    "メモリ不足です",
                                    "Out of memory");
                        }
                        progressDialogHelper.cancelProgress();
                        final Bitmap bitmap = bitmapThumb;
                        // Views and dialogs must be created on the main thread, so the result
                        // display is posted to mainHandler.
                        MiniCameraUtils.mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // If the user cancelled the progress dialog, the result is
                                // recycled instead of shown.
                                if (progressDialogHelper.cancelled) {
                                    bitmap.recycle();
                                    return;
                                }
                                FrameLayout frameLayout = new FrameLayout(MiniCameraUtils.appContext);
                                final ImageView imageView = new ImageView(MiniCameraUtils.appContext);
                                imageView.setImageBitmap(bitmap);
                                frameLayout.addView(imageView, new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                                final AlertDialog alertDialog = new AlertDialog.Builder(MiniCameraUtils.appContext, R.style.AppTheme_DialogTheme).setView(frameLayout).show();
                                // Tapping the result image closes its dialog.
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        alertDialog.cancel();
                                    }
                                });
                            }
                        });
                    }
                }).start();
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // A tap while playing only clears the flag. The 500 ms sleep gives the worker time
                // to notice and stop before the tap returns.
                if (playing[0]) {
                    playing[0] = false;
                    MiniCameraUtils.sleepMillis(500);
                    return;
                }
                playing[0] = true;

                // Created on the thread handling the click, so frame and counter updates posted
                // from the worker run on the UI thread.
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        // Plays the frames at the chosen fps; once a frame falls behind, the counter is marked with "!".
                        int interval = 1000 / playRate[0];
                        // The base time is set one interval in the past so that frame 1 is shown
                        // without waiting.
                        long mJustNow = System.currentTimeMillis() - interval;
                        boolean framesFound = true;
                        boolean delayed = false;
                        // The loop stops after the last frame, when playing is cleared by a tap,
                        // cancel, convert or delete, or when a frame fails to load.
                        for (int j = 1; j <= totalNumber && playing[0]; j++) {
                            final Bitmap frame = BlurFilter.loadScaledBitmap(
                                    folderPath + "/" + j + ".frm", 0, imageWidth, imageHeight);
                            if (frame == null) {
                                framesFound = false;
                                break;
                            }
                            long elapsed;
                            long currentTimeMillis;
                            // Waits in 1 ms steps until one interval has passed since the last
                            // frame was shown. Loading time counts toward that wait, and the wait
                            // ends early if playback is stopped.
                            while (true) {
                                currentTimeMillis = System.currentTimeMillis();
                                elapsed = currentTimeMillis - mJustNow;
                                if (elapsed >= interval || !playing[0]) {
                                    break;
                                }
                                MiniCameraUtils.sleepMillis(1);
                            }
                            if (playing[0]) {
                                // A frame counts as late when two intervals or more have passed.
                                // For 33 ms, a frame shown 70 ms after the previous one sets
                                // delayed. The flag is never reset, so "!" stays for the rest of
                                // the run.
                                if (elapsed >= interval + interval) {
                                    delayed = true;
                                }
                                final String counterText = (delayed ? " !" : " ") + j + " ";
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        imageView.setImageBitmap(frame);
                                        frameCounter.setText(counterText);
                                    }
                                });
                                // The next wait is measured from when this frame was actually
                                // released, so lateness is not made up by showing later frames
                                // early.
                                mJustNow = currentTimeMillis;
                            } else {
                                break;
                            }
                        }
                        // A missing or unreadable frame stops playback and replaces the counter
                        // with "error".
                        if (!framesFound) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    frameCounter.setText("error");
                                }
                            });
                        }
                        // Cleared at the end so that the next tap on the image starts playback
                        // again.
                        playing[0] = false;
                    }
                }).start();
            }
        });
        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // 速度変更
                String[] rateNames = new String[31];
                // Entries 1 to 30 read 30 fps down to 1 fps, and entry 0 is 60 fps.
                for (int i = 1; i < 31; i++) {
                    rateNames[i] = (31 - i) + "fps";
                }
                rateNames[0] = "60fps (!)";
                new AlertDialog.Builder(MiniCameraUtils.appContext)
                        .setItems(rateNames, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Item 0 gives 60. Any other index i gives 31 - i, so index 1
                                // gives 30 and index 30 gives 1.
                                playRate[0] = i == 0 ? 60 : 31 - i;
                                // The play rate is the first "digits + fps" in sizeInfo, so
                                // replaceFirst changes only it. The hue and square parts are then
                                // appended again.
                                String infoString = sizeInfo.replaceFirst("[0-9]+fps", playRate[0] + "fps");
                                String label = MiniCameraUtils.chooseStringByLanguage(
                                        "補正:", "Hue:");
                                infoString = infoString + " / " + label + hue[0];
                                if (square[0]) {
                                    label = MiniCameraUtils.chooseStringByLanguage(
                                            "正方形", "Square");
                                    infoString = infoString + " / " + label;
                                }
                                infoTextView.setText(infoString);
                            }
                        }).show();
            }
        });
        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Stops playback and waits so the worker is no longer reading frames when
                // conversion starts.
                playing[0] = false;
                MiniCameraUtils.sleepMillis(500);
                // The guide ratios are scaled to the full frame size, not to the displayed bitmap.
                // For 1920 x 1080 with all ratios 0.4 and 0.6, the rectangle is (768, 432)–(1152,
                // 648).
                Rect frameRect =
                        new Rect(
                                (int) (imageSize[0] * CameraPanel.horizontalRatios[0]),
                                (int) (imageSize[1] * CameraPanel.verticalRatios[0]),
                                (int) (imageSize[0] * CameraPanel.horizontalRatios[1]),
                                (int) (imageSize[1] * CameraPanel.verticalRatios[1])
                        );
                // CameraPanel.vertical is read here, before alertDialog.cancel() restores the
                // saved orientation, so conversion uses the folder's setting.
                CameraPanel.saveVideoAsync(
                        folderPath, playRate[0], frameRect, CameraPanel.vertical, hue[0], square[0]);
                alertDialog.cancel();
                // Both this preview and the outer MiniCameraUtils.dialog are closed after starting
                // the conversion.
                MiniCameraUtils.dialog.dismiss();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String str = MiniCameraUtils.chooseStringByLanguage(
                        "削除してよろしいですか？", "Delete ok?");
                new AlertDialog.Builder(MiniCameraUtils.appContext)
                        .setMessage(str)
                        .setPositiveButton(MiniCameraUtils.chooseStringByLanguage(
                                "はい", "Yes"), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Playback is stopped first so the worker is not reading files
                                // that are about to be deleted. After deletion, both dialogs close
                                // and showUnconvertedList is called.
                                playing[0] = false;
                                MiniCameraUtils.sleepMillis(500);
                                new ImageFileManager().deleteRecursively(folderPath);
                                alertDialog.cancel();
                                MiniCameraUtils.dialog.dismiss();
                                CameraPanel.showUnconvertedList();
                            }
                        }).setNegativeButton(MiniCameraUtils.chooseStringByLanguage(
                        "いいえ", "No"), null).show();
            }
        });
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                alertDialog.cancel();
            }
        });
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Each label ends with its current value: orientation, the outdoor or indoor
                // preset from when the preview opened, and the square on or off state.
                String[] items;
                String[] japaneseItems = new String[4];
                japaneseItems[0] = "向き: ";
                japaneseItems[1] = "色調補正: ";
                japaneseItems[2] = "正方形で加工: ";
                japaneseItems[3] = "(閉じる)";
                String label;
                if (CameraPanel.vertical) {
                    japaneseItems[0] = japaneseItems[0] + "縦撮り";
                } else {
                    japaneseItems[0] = japaneseItems[0] + "横撮り";
                }

                // The label reflects outdoor, which does not change in this dialog, so it can
                // differ from a hue picked later in the 0–100 list.
                if (outdoor[0]) {
                    japaneseItems[1] =
                            japaneseItems[1] + "風景" +
                                    "(" + BlurFilter.highStrength + ")";
                } else {
                    japaneseItems[1] =
                            japaneseItems[1] + "室内" +
                                    "(" + BlurFilter.lowStrength + ")";
                }

                if (square[0]) {
                    japaneseItems[2] += "ON";
                } else {
                    japaneseItems[2] += "OFF";
                }
                // The English labels are built separately with the same order and meaning as
                // japaneseItems.
                if (MiniCameraUtils.useEnglish) {
                    items = new String[]{"Degree: ", "Hue: ", "Square: ", "(Close)"};

                    if (CameraPanel.vertical) {
                        label = "Vertical";
                        items[0] = items[0] + label;
                    } else {
                        label = "Horizontal";
                        items[0] = items[0] + label;
                    }

                    if (outdoor[0]) {
                        label = "Outdoor";
                        items[1] =
                                items[1] + label +
                                        "(" + BlurFilter.highStrength + ")";
                    } else {
                        label = "Indoor";
                        items[1] =
                                items[1] + label +
                                        "(" + BlurFilter.lowStrength + ")";
                    }

                    if (square[0]) {
                        items[2] += "ON";
                    } else {
                        items[2] += "OFF";
                    }
                } else {
                    items = japaneseItems;
                }
                // The menu receives the four labels in the order the switch below expects.
                MenuDialog menuDialog = new MenuDialog(
                        MiniCameraUtils.appContext,
                        items, MiniCameraUtils.chooseStringByLanguage(
                        "設定",
                        "Setting"),
                        MiniCameraUtils.screenSize,
                        MiniCameraUtils.screenHeight
                );
                final AlertDialog settingDialog = menuDialog.dialogBuilder.show();
                // One listener serves all four menu entries and chooses its action from the
                // clicked view's id. It updates that entry's text in place.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        String label;
                        switch (view.getId()) {
                            case 0: {
                                // Flipping the orientation resets both guides to the central
                                // 0.4–0.6 band and lays the preview out again. New arrays are
                                // assigned, so the saved copies restored on cancel are untouched.
                                CameraPanel.vertical ^= true;

                                CameraPanel.verticalRatios = new float[]{0.4f, 0.6f};
                                CameraPanel.horizontalRatios = new float[]{0.4f, 0.6f};
                                CameraPanel.relayoutPreview();

                                TextView textView = (TextView) view;
                                if (CameraPanel.vertical) {
                                    label = MiniCameraUtils.chooseStringByLanguage(
                                            " 向き: 縦撮り", "Degree: Vertical");
                                    textView.setText(label);
                                } else {
                                    label = MiniCameraUtils.chooseStringByLanguage(
                                            " 向き: 横撮り", "Degree: Horizontal");
                                    textView.setText(label);
                                }
                                return;
                            }
                            case 1: {
                                // The first two entries are the outdoor/indoor presets, the rest are the values 0-100.
                                final String[] displayNames = new String[103];
                                for (int i = 2; i < 103; i++) {
                                    displayNames[i] = String.valueOf(i - 2);
                                }
                                displayNames[0] = MiniCameraUtils.chooseStringByLanguage(
                                        "風景: ", "Outdoor: ") + BlurFilter.highStrength;
                                displayNames[1] = MiniCameraUtils.chooseStringByLanguage(
                                        "室内: ", "Indoor: ") + BlurFilter.lowStrength;
                                new AlertDialog.Builder(MiniCameraUtils.appContext)
                                        .setItems(displayNames, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialogInterface, int which) {
                                                // Any index from 2 upward is parsed back from its
                                                // label, which equals which - 2. For example, index
                                                // 57 gives hue 55.
                                                if (which == 0) {
                                                    hue[0] = BlurFilter.highStrength;
                                                } else if (which == 1) {
                                                    hue[0] = BlurFilter.lowStrength;
                                                } else {
                                                    hue[0] = Integer.valueOf(displayNames[which]);
                                                }
                                                ((TextView) view).setText(MiniCameraUtils.chooseStringByLanguage(
                                                        " 色調補正: ", " Hue: ") + hue[0]);
                                            }
                                        }).show();
                                return;
                            }
                            case 2: {
                                TextView textView = (TextView) view;
                                String squareLabel;
                                // The new square value is used by the next test render and by
                                // convert.
                                square[0] = !square[0];
                                if (square[0]) {
                                    label = MiniCameraUtils.chooseStringByLanguage(
                                            " 正方形で加工: ", " Square: ");
                                    squareLabel = label + "ON";
                                    textView.setText(squareLabel);
                                } else {
                                    label = MiniCameraUtils.chooseStringByLanguage(
                                            " 正方形で加工: ", " Square: ");
                                    squareLabel = label + "OFF";
                                    textView.setText(squareLabel);
                                }
                                return;
                            }
                            case 3:
                                // Cancelling the menu runs the cancel listener below, which
                                // refreshes the info text.
                                settingDialog.cancel();
                                return;
                            default:
                                return;
                        }
                    }
                };
                for (int i = 0; i < 4; i++) {
                    menuDialog.items[i].setOnClickListener(onClickListener);
                }
                // Hue and square changes appear in the info text only when the settings menu is
                // cancelled, whether by "(Close)" or the back action.
                settingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // The same rebuild as in the speed dialog: the play rate is swapped in
                        // sizeInfo, then hue and square are appended.
                        String infoString = sizeInfo.replaceFirst("[0-9]+fps", playRate[0] + "fps");
                        String label = MiniCameraUtils.chooseStringByLanguage(
                                "補正:", "Hue:");
                        infoString = infoString + " / " + label + hue[0];
                        if (square[0]) {
                            label = MiniCameraUtils.chooseStringByLanguage(
                                    "正方形", "Square");
                            infoString = infoString + " / " + label;
                        }
                        infoTextView.setText(infoString);
                    }
                });
            }
        });
    }
}
