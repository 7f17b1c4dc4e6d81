/*
 * Runs on its own thread as a timed capture loop. It creates the output folder, installs a preview
 * callback, then raises a one-shot request flag each time an interval has elapsed. The camera
 * callback consumes the request, numbers the frame and hands its NV21 data to a short-lived thread
 * that writes it as a JPEG .frm file, with outstanding writes counted under a lock on that
 * counter. Once stopped, the loop waits for the last request and every pending write, detaches the
 * callback and posts a UI step that unchecks and re-enables the checkbox and asks whether to
 * convert, keep or delete the frames.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Records one frame per CameraPanel.frameIntervalMs into a new timestamped folder until
 * CameraPanel.stopRequested is set, then offers to convert, keep or delete the frames.
 */
final class FrameRecordTask implements Runnable {
    final TextView label;
    final CheckBox checkBox;

    FrameRecordTask(TextView label, CheckBox checkBox) {
        this.label = label;
        this.checkBox = checkBox;
    }

    @Override
    public final void run() {
        final CheckBox checkBox = this.checkBox;
        final int frameIntervalMs = CameraPanel.frameIntervalMs;
        final long currentTimeMillis = System.currentTimeMillis();
        long blinkDeadline = currentTimeMillis;
        // One-element arrays let the callback and writer threads change values that this loop also
        // reads.
        final boolean[] frameRequested = { false };
        final int[] frameCount = { 0 };
        final int[] pendingWrites = { 0 };
        // Starting one interval in the past makes the first pass of the loop request a frame at
        // once.
        long nextFrameTime = currentTimeMillis - frameIntervalMs;
        final boolean[] error = { false };
        String format = new SimpleDateFormat("yyyyMMdd-HHmmss").format(Calendar.getInstance().getTime());
        String path = MiniCameraUtils.captureDir + "/" + format;
        // The folder suffix comes from the rate setting. A label ending in "fps" is used as is,
        // intervals under a minute give seconds (5000 gives "@5sec"), intervals up to an hour give
        // minutes (300000 gives "@5min"), and longer intervals add nothing.
        if (CameraPanel.fpsLabel.endsWith("fps")) {
            path = path + "@" + CameraPanel.fpsLabel;
        }
        else if (CameraPanel.frameIntervalMs < 60000) {
            path = path + "@" + CameraPanel.frameIntervalMs / 1000 + "sec";
        }
        else if (CameraPanel.frameIntervalMs <= 3600000) {
            path = path + "@" + CameraPanel.frameIntervalMs / 1000 / 60 + "min";
        }
        final String folderPath = path;
        // Any folder already at this path is removed first, so old frames can't mix with the new
        // ones.
        new ImageFileManager().deleteRecursively(folderPath);
        new File(folderPath).mkdirs();
        CameraPanel.saveState(folderPath);
        CameraPreview.camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public final void onPreviewFrame(final byte[] data, final Camera camera) {
                // Preview frames arrive continuously. Only one per raised request is kept, and
                // clearing the flag at once stops the next frame from being taken too.
                if (frameRequested[0] == false) {
                    return;
                }
                frameRequested[0] = false;
                if (data == null) {
                    return;
                }
                // Frame files are numbered from 1. The number is taken here, before the writer
                // thread starts, so a frame counted meanwhile can't take the same name.
                final int frameNumber = ++frameCount[0];
                synchronized (pendingWrites) {
                    ++pendingWrites[0];
                }
                // The size is read from the camera parameters on each frame, so the writer encodes
                // with the size current at capture time.
                final int width = camera.getParameters().getPreviewSize().width;
                final int height = camera.getParameters().getPreviewSize().height;
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        final String framePath = folderPath + "/" + frameNumber + ".frm";
                        try {
                            final FileOutputStream fileOutputStream = new FileOutputStream(framePath);
                            new YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 100, fileOutputStream);
                            fileOutputStream.close();
                        }
                        catch (IOException ex) {
                            // A failed write only sets the error flag. The count below is still
                            // lowered, so the final wait can end.
                            error[0] = true;
                        }
                        synchronized (pendingWrites) {
                            --pendingWrites[0];
                        }
                    }
                }).start();
            }
        });
        int seconds = 0;
        while (true) {
            final long now = System.currentTimeMillis();
            // Advancing nextFrameTime by a fixed step keeps requests on a schedule tied to the
            // start time instead of drifting. If the loop falls behind, for example by 1500 ms
            // with a 500 ms interval, requests fire on consecutive passes until it catches up.
            if (now - nextFrameTime >= frameIntervalMs) {
                frameRequested[0] = true;
                final int shownSeconds = seconds;
                MiniCameraUtils.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Shows pending writes, frames taken and elapsed time, e.g. "2/37  "
                        // followed by the formatted seconds.
                        label.setText(pendingWrites[0] + "/" + frameCount[0] + "  " + CameraPanel.formatTime(shownSeconds));
                    }
                });
                nextFrameTime += frameIntervalMs;
            }
            int nextSeconds = seconds;
            // The seconds counter advances once per full second since the start, stepped through
            // blinkDeadline the same way as the frame schedule.
            if (now - blinkDeadline >= 1000L) {
                nextSeconds = ++seconds;
                final int tickSeconds = seconds;
                MiniCameraUtils.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        label.setText(pendingWrites[0] + "/" + frameCount[0] + "  " + CameraPanel.formatTime(tickSeconds));
                    }
                });
                blinkDeadline += 1000L;
            }
            // A 1 ms sleep keeps the loop from spinning at full speed.
            MiniCameraUtils.sleepMillis(1);
            if (CameraPanel.stopRequested) {
                break;
            }
            seconds = nextSeconds;
        }
        // Waits until the callback has consumed a request raised on the last pass.
        while (frameRequested[0] == true) {
            MiniCameraUtils.sleepMillis(1);
        }
        // Frames still being written are waited for, so convert and delete find them whole.
        while (pendingWrites[0] > 0) {
            MiniCameraUtils.sleepMillis(1);
        }
        // The callback is removed only after all writes finish, so no frame can be started after
        // this point.
        CameraPreview.camera.setPreviewCallback(null);
        MiniCameraUtils.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                checkBox.setChecked(false);
                checkBox.setEnabled(true);
                CameraPanel.endRecording();
                new AlertDialog.Builder(MiniCameraUtils.appContext).setTitle(MiniCameraUtils.chooseStringByLanguage("今すぐ変換しますか？", "Now convert?")).setPositiveButton(MiniCameraUtils.chooseStringByLanguage("変換開始", "Convert"), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The crop rectangle scales the preview size by the stored ratios, e.g. a
                        // width of 640 with horizontal ratios 0.1 and 0.9 gives left 64 and right
                        // 576.
                        final int width = CameraPreview.previewSize[0];
                        final int height = CameraPreview.previewSize[1];
                        CameraPanel.startVideoConversion(folderPath, CameraPanel.defaultPlayRate, new Rect((int)(width * CameraPanel.horizontalRatios[0]), (int)(height * CameraPanel.verticalRatios[0]), (int)(width * CameraPanel.horizontalRatios[1]), (int)(height * CameraPanel.verticalRatios[1])), CameraPanel.vertical, CameraPanel.outdoor, CameraPanel.squareOutput);
                    }
                }).setNeutralButton(MiniCameraUtils.chooseStringByLanguage("後で変換", "later"), null).setNegativeButton(MiniCameraUtils.chooseStringByLanguage("破棄", "Delete"), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        new ImageFileManager().deleteRecursively(folderPath);
                    }
                }).show();
            }
        });
    }
}
