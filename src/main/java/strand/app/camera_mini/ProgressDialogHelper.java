/*
 * Shows a modal progress dialog with a bar, a text line and a cancel button, which a worker thread
 * advances and checks for cancellation. The constructor posts the build to uiHandler and spins
 * until initDone. incrementProgress and cancelProgress then post their view updates to the same
 * handler. cancelled is volatile so the worker sees the flag the cancel listener sets.
 * createLoadingAnimation is a separate static helper that slices a sprite sheet into looping
 * frames.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressDialogHelper {
    private AlertDialog dialog;
    public String message;
    public int progress;
    private ProgressBar progressBar;
    private TextView messageView;
    public int max;
    public volatile boolean cancelled = false;
    volatile boolean initDone = false;
    public String suffix;

    private boolean posted = false;
    /* true = show "45%" instead of "450/1000" */
    private boolean percentMode = false;

    /**
     * Bound to the Looper of the thread that loads this class. The constructor must not run on
     * that thread, or its spin waits forever on a runnable that cannot run.
     */
    private static Handler uiHandler = new Handler();

    public static void reset() {
    }

    /**
     * Returns only after InitProgressRunnable has built the dialog, so max, message and the views
     * are set.
     */
    ProgressDialogHelper(int total, String msg, String suffixStr) {
        posted = true;
        if (!posted) {
            setupDialog(total, msg, suffixStr, true);
            initDone = true;
        } else {
            initDone = false;
            uiHandler.post(new InitProgressRunnable(this, total, msg, suffixStr));
            while (!initDone) {
                MiniCameraUtils.sleepMillis(1);
            }
        }
    }

    /**
     * Sized from screenSize. Example: with 800, the panel is 700 by 100, the bar 446 wide after a
     * 10-pixel margin, the button 233 wide at x 466, and text 33 px.
     */
    final void setupDialog(int total, String msg, String suffixStr, boolean pctMode) {
        percentMode = pctMode;
        max = total;
        // Keeping max at least 1 stops the percentage division in incrementProgress from dividing
        // by zero.
        if (max <= 0) max = 1;
        progress = 0;
        message = msg;
        if (message == null) message = "";
        suffix = suffixStr;
        if (suffix == null) suffix = "";
        cancelled = false;

        int screenW = MiniCameraUtils.screenSize * 7 / 8;
        int barW    = screenW * 2 / 3;
        int h       = MiniCameraUtils.screenSize * 1 / 8;

        final Context ctx = MiniCameraUtils.appContext;
        final FrameLayout root = new FrameLayout(ctx);

        Button cancelBtn = new Button(ctx);
        cancelBtn.setTextSize(0, h / 3);
        cancelBtn.setText("\u30ad\u30e3\u30f3\u30bb\u30eb");  // キャンセル
        if (MiniCameraUtils.useEnglish) cancelBtn.setText("cancel");

        TextView bg = new TextView(ctx);
        bg.setBackgroundColor(Color.LTGRAY);

        messageView = new TextView(ctx);
        messageView.setBackgroundColor(0x00000000);
        messageView.setTextSize(0, h / 3);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(Color.rgb(16, 16, 16));

        progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(max);
        progressBar.setProgress(0);

        if (!percentMode) {
            messageView.setText(message + progress + "/" + max + suffix);
        } else {
            messageView.setText(message + 0 + suffix);
        }

        root.addView(bg, 0, new FrameLayout.LayoutParams(screenW, h,
                Gravity.CENTER_VERTICAL | Gravity.LEFT));

        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
                (barW - 20), h, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        barParams.leftMargin = 10;
        root.addView(progressBar, 1, barParams);
        // Same params as the bar, so the text is drawn over it.
        root.addView(messageView, barParams);

        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(
                screenW / 3, h, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        btnParams.leftMargin = barW;
        root.addView(cancelBtn, 1, btnParams);

        // Not cancelable, so the back key does nothing. Only the cancel button or cancelProgress
        // fires the cancel listener.
        dialog = new AlertDialog.Builder(ctx, R.style.AppTheme_DialogTheme)
                .setView(root)
                .setCancelable(false)
                .show();

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.getWindow().setAttributes(lp);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dialog.cancel();
            }
        });

        // Dismisses the dialog, empties the layout and raises cancelled, which the worker must
        // poll in order to stop.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                di.dismiss();
                root.removeAllViews();
                cancelled = true;
            }
        });
    }

    /**
     * Sets the flag the constructor spins on. It always returns true.
     */
    static boolean markInitDone(ProgressDialogHelper helper) {
        helper.initDone = true;
        return true;
    }

    /**
     * Reads system_load as two rows of square frames whose side is half the image height, added
     * row by row at 50 ms each and looping. Example: a 320x64 sheet gives 32-pixel frames, 10 per
     * row, 20 in total.
     */
    public static AnimationDrawable createLoadingAnimation() {
        AnimationDrawable anim = new AnimationDrawable();
        Bitmap src = MiniCameraUtils.loadBitmapResource(R.drawable.system_load);
        int frameSize = src.getHeight() / 2;

        for (int row = 0; row < 2; row++) {
            int cols = src.getWidth() / frameSize;
            for (int col = 0; col < cols; col++) {
                Bitmap frame = Bitmap.createBitmap(src,
                        col * frameSize, row * frameSize, frameSize, frameSize);
                anim.addFrame(new BitmapDrawable(MiniCameraUtils.resources, frame), 50);
            }
        }
        anim.setOneShot(false);
        return anim;
    }

    /**
     * Percent mode truncates by integer division. Example: progress 450 of max 1000 shows 45.
     */
    public final void incrementProgress() {
        if (!posted) {
            progress++;
            progressBar.setProgress(progress);
            if (!percentMode) {
                messageView.setText(message + progress + "/" + max + suffix);
            } else {
                messageView.setText(message + (progress * 100 / max) + suffix);
            }
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    progress++;
                    progressBar.setProgress(progress);
                    if (!percentMode) {
                        messageView.setText(message + progress + "/" + max + suffix);
                    } else {
                        messageView.setText(message + (progress * 100 / max) + suffix);
                    }
                }
            });
        }
    }

    /**
     * The cancel listener then sets cancelled as if the button were pressed.
     */
    public final void cancelProgress() {
        if (!posted) {
            dialog.cancel();
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    dialog.cancel();
                }
            });
        }
    }
}
