/*
 * Opens a detail dialog for a saved AVI recording when a list item is clicked, using the clicked
 * view's id as an index into paths to build the file path under the root folder. It reads the
 * thumbnail, frame rate, recording label, frame count and frame size from the file, then places an
 * info line, a preview, a frame counter and five buttons at fixed positions inside a FrameLayout.
 * Tapping the preview starts or stops a PlaybackTask thread, with playback state held in the
 * static EncodeState.playing flag that every action here reads or clears. The speed, rename and
 * delete actions clear that flag and sleep half a second before they touch the file. Rename and
 * delete then close both dialogs and rebuild the converted list.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

final class FileItemClickListener implements View.OnClickListener {
    /**
     * Base names without the .avi extension, indexed by the id of the clicked view.
     */
    final String[] paths;

    FileItemClickListener(final String[] paths) {
        this.paths = paths;
    }

    @Override
    public final void onClick(final View view) {
        // Layout is in twentieths of the dialog height, e.g. a screen height of 1920 gives a height
        // of 1536, a unit of 76, a title of 152, buttons of 228 and a preview of 1156.
        final int dialogWidth = MiniCameraUtils.screenWidth * 8 / 10;
        final int dialogHeight = MiniCameraUtils.screenHeight * 8 / 10;
        final int unit = dialogHeight / 20;
        final int buttonHeight = unit * 3;
        final int titleHeight = unit * 2;
        final int previewHeight = dialogHeight - titleHeight - buttonHeight;
        // Same value as dialogWidth, so the preview fills the dialog's full width.
        final int previewWidth = MiniCameraUtils.screenWidth * 8 / 10;
        final int id = view.getId();
        // The clicked view's id must be a valid index into paths, or this throws.
        final String path = MiniCameraUtils.rootDir + "/" + paths[id] + ".avi";
        if (!EncodeState.isAviFile(path)) {
            MiniCameraUtils.showCenteredToast("対応していない形式です", "Unsupported format");
            return;
        }
        // A file that passes the header check but yields no thumbnail gets the same
        // unsupported-format toast.
        final Bitmap thumbnail = EncodeState.getThumbnail(path);
        if (thumbnail == null) {
            MiniCameraUtils.showCenteredToast("対応していない形式です", "Unsupported format");
            return;
        }
        final Bitmap scaleBitmap = ImageUtils.scaleBitmap(thumbnail, previewWidth, previewHeight);
        final String playRate = EncodeState.getFrameRate(path) + "fps";
        final String readRecordLabel = EncodeState.getFrameRateText(path);
        final int countFrames = EncodeState.getFrameCount(path);
        final int[] readSize = EncodeState.getFrameSize(path);
        // Builds the info line, e.g. a 15 fps file with 120 frames at 640x480 gives "Play:15fps /
        // Rec:" plus the recording label, then " (120frames) / 640x480".
        String playInfo = MiniCameraUtils.chooseStringByLanguage("再生:", "Play:") + playRate;
        String recordInfo = playInfo + " / " + MiniCameraUtils.chooseStringByLanguage("録画:", "Rec:") + readRecordLabel;
        String info = recordInfo + " (" + countFrames + MiniCameraUtils.chooseStringByLanguage("枚)", "frames)");
        // The size part is appended only when getFrameSize returns an array.
        if (readSize != null) {
            info = info + " / " + readSize[0] + "x" + readSize[1];
        }
        final FrameLayout frameLayout = new FrameLayout(MiniCameraUtils.appContext);
        final ViewFactory viewFactory = new ViewFactory();
        final ImageView imageView = new ImageView(MiniCameraUtils.appContext);
        imageView.setImageBitmap(scaleBitmap);
        final float textSize = unit;
        final TextView infoTextView = viewFactory.createTextView(info, info, textSize, -986896, 0);
        final TextView frameCounter = viewFactory.createTextView(" 1 ", null, textSize, -986896, Integer.MIN_VALUE);
        final Button renameButton = viewFactory.createButton("名前変更", "Name change", textSize);
        final Button speedButton = viewFactory.createButton("速度変更", "Speed change", textSize);
        final Button shareButton = viewFactory.createButton("共有", "Share", textSize);
        final Button deleteButton = viewFactory.createButton("削除", "Delete", textSize);
        final Button closeButton = viewFactory.createButton("閉じる", "Close", textSize);
        // The info text fills the title band at the top, the preview sits directly below it, and
        // the counter is pinned to the bottom with a bottom margin of buttonHeight, so it rests
        // just above the button row.
        ViewFactory.addViewWithMargins(frameLayout, infoTextView, ViewGroup.LayoutParams.WRAP_CONTENT, titleHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
        ViewFactory.addViewWithMargins(frameLayout, imageView, previewWidth, previewHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, titleHeight, 0, 0);
        ViewFactory.addViewWithMargins(frameLayout, frameCounter, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, buttonHeight);
        // Each button is a fifth of the dialog width, and its x offset is computed as dialogWidth
        // * k / 5 with the multiply first. For example, a dialogWidth of 864 gives a width of 172
        // and offsets 0, 172, 345, 518 and 691.
        final int buttonWidth = dialogWidth / 5;
        final int buttonTop = titleHeight + previewHeight;
        ViewFactory.addViewAtTopLeft(frameLayout, renameButton, buttonWidth, buttonHeight, 0, buttonTop);
        ViewFactory.addViewAtTopLeft(frameLayout, speedButton, buttonWidth, buttonHeight, dialogWidth * 1 / 5, buttonTop);
        ViewFactory.addViewAtTopLeft(frameLayout, shareButton, buttonWidth, buttonHeight, dialogWidth * 2 / 5, buttonTop);
        ViewFactory.addViewAtTopLeft(frameLayout, deleteButton, buttonWidth, buttonHeight, dialogWidth * 3 / 5, buttonTop);
        ViewFactory.addViewAtTopLeft(frameLayout, closeButton, buttonWidth, buttonHeight, dialogWidth * 4 / 5, buttonTop);
        ViewFactory.addColoredView(frameLayout, dialogWidth, dialogHeight, -14671840);
        // Clearing the flag on cancel stops playback when the dialog closes through back or
        // through cancel(), which the close and delete buttons call.
        final AlertDialog detailDialog = new AlertDialog.Builder(MiniCameraUtils.appContext, R.style.AppTheme_DialogTheme).setView(frameLayout).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                EncodeState.playing = false;
            }
        }).show();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                final EncodeState encodeState = new EncodeState();
                // Playback is bounded by 80% of the screen width and half its height, not by the
                // preview's size.
                final int playWidth = MiniCameraUtils.screenWidth * 8 / 10;
                final int playHeight = MiniCameraUtils.screenHeight / 2;
                // A tap while playing acts as stop: the flag is cleared and the UI thread sleeps
                // half a second before returning, so stopping never starts a new playback.
                if (EncodeState.playing) {
                    EncodeState.playing = false;
                    MiniCameraUtils.sleepMillis(500);
                    return;
                }
                if (!EncodeState.isAviFile(path)) {
                    MiniCameraUtils.showCenteredToast("再生できません", "Cannot play");
                    return;
                }
                final int readFrameRate = EncodeState.getFrameRate(path);
                final int countFrames = EncodeState.getFrameCount(path);
                // A file with a zero or negative rate or frame count is refused before any thread
                // starts.
                if (readFrameRate <= 0 || countFrames <= 0) {
                    MiniCameraUtils.showCenteredToast("再生できません", "Cannot play");
                    return;
                }
                // Created on the UI thread, so this Handler posts to the main looper; it is handed
                // to PlaybackTask with the views it may update.
                final Handler handler = new Handler();
                // The flag is set before the thread starts, so a second tap at once is treated as
                // stop.
                EncodeState.playing = true;
                new Thread(new PlaybackTask(encodeState, readFrameRate, path, countFrames, playWidth, playHeight, handler, imageView, frameCounter)).start();
            }
        });
        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // Index 0 is labelled "60fps (!)", and indexes 1 to 30 run from 30fps down to
                // 1fps.
                final String[] rateNames = new String[31];
                for (int i = 1; i < 31; ++i) {
                    rateNames[i] = 31 - i + "fps";
                }
                rateNames[0] = "60fps (!)";
                new AlertDialog.Builder(MiniCameraUtils.appContext).setItems(rateNames, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        EncodeState.playing = false;
                        MiniCameraUtils.sleepMillis(500);
                        // Maps the picked row back to a rate, e.g. row 5 gives 26 fps; row 0 would
                        // give 31, so it is overridden to 60.
                        int fps = 31 - which;
                        if (which == 0) {
                            fps = 60;
                        }
                        EncodeState.setFrameRate(path, fps);
                        // Only the play rate changes. The recording label, frame count and size
                        // captured when the dialog opened are reused in the same format.
                        final String newPlayInfo = MiniCameraUtils.chooseStringByLanguage("再生:", "Play:") + fps + "fps";
                        final String newRecordInfo = newPlayInfo + " / " + MiniCameraUtils.chooseStringByLanguage("録画:", "Rec:") + readRecordLabel;
                        final String newFrameInfo = newRecordInfo + " (" + countFrames + MiniCameraUtils.chooseStringByLanguage("枚)", "frames)");
                        String newInfo = newFrameInfo;
                        if (readSize != null) {
                            newInfo = newFrameInfo + " / " + readSize[0] + "x" + readSize[1];
                        }
                        infoTextView.setText(newInfo);
                    }
                }).show();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                final File file = new File(path);
                // FileProvider gives the receiving app a content URI rather than a raw file path.
                // The authority string must match a provider configured for this file's location.
                final Uri uri = FileProvider.getUriForFile(MiniCameraUtils.appContext, "strand.app.camera_mini.fileprovider", file);
                String s;
                if (MiniCameraUtils.useEnglish) {
                    s = "Choose Send App";
                }
                else {
                    s = "アプリ選択";
                }
                final ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(MiniCameraUtils.activity);
                builder.setChooserTitle(s);
                builder.setStream(uri);
                builder.setType("video/avi");
                builder.startChooser();
            }
        });
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                String title = "名前を変更";
                if (MiniCameraUtils.useEnglish) {
                    title = "Change name";
                }
                String[] buttonLabels = { "決定", "キャンセル" };
                if (MiniCameraUtils.useEnglish) {
                    buttonLabels = new String[] { "OK", "Cancel" };
                }
                final EditText text = new EditText(MiniCameraUtils.appContext);
                // Prefilled with the current base name. The .avi extension is added back on save.
                text.setText(paths[id]);
                text.setInputType(InputType.TYPE_CLASS_TEXT);
                new AlertDialog.Builder(MiniCameraUtils.appContext).setTitle(title).setView(text).setPositiveButton(buttonLabels[0], new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        final String newName = text.getText().toString();
                        // An empty name does nothing. The positive button still closes the rename
                        // dialog.
                        if (newName.equals("")) {
                            return;
                        }
                        if (!ImageFileManager.isValidFileName(newName)) {
                            MiniCameraUtils.showCenteredToast("使用できない文字が含まれています", "The character which can not be used is included");
                            return;
                        }
                        final File file = new File(MiniCameraUtils.rootDir + "/" + newName + ".avi");
                        // An existing file with the new name is never overwritten; the rename is
                        // refused.
                        if (file.exists()) {
                            MiniCameraUtils.showCenteredToast("同名のファイルが存在します", "There is a file with the same name");
                            return;
                        }
                        EncodeState.playing = false;
                        MiniCameraUtils.sleepMillis(500);
                        new File(path).renameTo(file);
                        // Both the detail dialog and the list dialog are closed and the list is
                        // rebuilt so it shows the new name.
                        detailDialog.dismiss();
                        MiniCameraUtils.dialog.dismiss();
                        CameraPanel.showConvertedList();
                    }
                }).setNegativeButton(buttonLabels[1], null).show();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                final String message = MiniCameraUtils.chooseStringByLanguage("削除してよろしいですか？", "Delete ok?");
                new AlertDialog.Builder(MiniCameraUtils.appContext).setMessage(message).setPositiveButton(MiniCameraUtils.chooseStringByLanguage("はい", "Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        EncodeState.playing = false;
                        MiniCameraUtils.sleepMillis(500);
                        ImageFileManager.deleteVideo(path, MiniCameraUtils.appContext);
                        // cancel() rather than dismiss() also runs the cancel listener, which
                        // clears the playing flag.
                        detailDialog.cancel();
                        MiniCameraUtils.dialog.dismiss();
                        CameraPanel.showConvertedList();
                    }
                }).setNegativeButton(MiniCameraUtils.chooseStringByLanguage("いいえ", "No"), null).show();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // Goes through cancel() so the cancel listener stops any playback.
                detailDialog.cancel();
            }
        });
    }
}
