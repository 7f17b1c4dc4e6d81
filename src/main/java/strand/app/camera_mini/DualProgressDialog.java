/*
 * Shows a modal dialog with two stacked horizontal progress bars, their text labels and a cancel
 * button, and lets a worker thread drive it. Every UI change is wrapped in a Runnable posted to a
 * shared static Handler, so widgets are only touched on that handler's thread, while the fields
 * hold the counts and labels the posted code reads when it runs. The constructor blocks until
 * build has shown the dialog, so setSecondMax, setProgress, increment and cancel can be called
 * right after it returns. A worker can poll the volatile cancelled flag, which the dialog's cancel
 * listener sets.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class DualProgressDialog {
  /**
   * Upper bound of the first bar; build turns zero or negative values into 1, so the percent label
   * of the first bar never divides by zero.
   */
  public int max;
  public String suffix;
  public int progress;
  public int secondMax;
  public String secondSuffix;
  public int secondProgress;
  /**
   * Written on the handler's thread by the cancel listener and read by the worker; volatile makes
   * the write visible to a polling loop without locking.
   */
  public volatile boolean cancelled = false;
  public boolean percentMode = false;
  public boolean secondPercentMode = false;
  
  private String prefix;
  public String secondPrefix;
  
  private TextView progressText;
  private TextView secondProgressText;
  private AlertDialog dialog;
  private ProgressBar progressBar;
  private ProgressBar secondProgressBar;
  
  /**
   * Starts true and nothing in this class assigns it, so every method takes the posting branch and
   * the direct branches are not reached.
   */
  private boolean async = true;
  
  /**
   * Created during class initialisation, so it is bound to the looper of the thread that first
   * loads this class, and all posted work runs there.
   */
  private static Handler handler = new Handler();
  
  /**
   * Set by the posted build once the dialog is shown; the constructor spins on it, so it must be
   * volatile for the spinning thread to see the change.
   */
  volatile boolean ready = false;
  
  /**
   * The caller must not be on the handler's thread, because the posted build could never run while
   * the loop below waits for it.
   */
  DualProgressDialog(int max, final String prefix, final String suffix) {
    if (!this.async) {
      build(max, prefix, suffix, false);
      ready = true;
    } else {
      ready = false;
      // Build the dialog on the handler's thread and wait until it is shown
      handler.post(new Runnable() {
        public void run() {
          build(max, prefix, suffix, false);
          ready = true;
        }
      });
      // Polls every millisecond until build finishes, so the widget fields are non-null before any
      // other method can post work that uses them.
      while (!ready) {
        MiniCameraUtils.sleepMillis(1);
      }
    }
  }
  
  public static void noop() {}
  
  
  /**
   * Resets the first bar's state and builds the whole view tree; the second bar keeps its default
   * range until setSecondMax is called.
   */
  final void build(final int max, final String prefix, final String suffix, final boolean percentMode) {
    this.percentMode = percentMode;
    this.max = (max <= 0 ? 1 : max);
    this.progress = 0;
    this.prefix = prefix;
    if (this.prefix == null) this.prefix = "";
    this.suffix = suffix;
    if (this.suffix == null) this.suffix = "";
    this.cancelled = false;
    
    // Sizes derive from MiniCameraUtils.screenSize; for 800 the panel is 700 by 200, each bar 466
    // wide (less 20 for margins) and 100 high, and the text size is 33 px because 100 / 3 is
    // integer division.
    int bgWidth = MiniCameraUtils.screenSize * 7 / 8;
    int progressWidth = bgWidth * 2 / 3;
    
    int progressHeight = MiniCameraUtils.screenSize * 1 / 8;
    
    int bgHeight = progressHeight * 2;
    
    Context c = MiniCameraUtils.appContext;
    
    final FrameLayout layout = new FrameLayout(c);
    
    
    Button cancelButton = new Button(c);
    
    float fTextSize = progressHeight / 3;
    
    cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
    cancelButton.setText("キャンセル");
    if (MiniCameraUtils.useEnglish) cancelButton.setText("cancel");
    
    TextView background = new TextView(c);
    background.setBackgroundColor(0xffcccccc);
    this.progressText = new TextView(c);
    progressText.setBackgroundColor(0x00000000);
    
    
    progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
    progressText.setGravity(android.view.Gravity.CENTER);
    progressText.setTextColor(0xff101010);
    
    this.secondProgressText = new TextView(c);
    secondProgressText.setBackgroundColor(0x00000000);
    
    secondProgressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
    secondProgressText.setGravity(android.view.Gravity.CENTER);
    secondProgressText.setTextColor(0xff101010);
    
    
    
    progressBar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
    progressBar.setMax(this.max);
    progressBar.setProgress(0);
    
    secondProgressBar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
    

    // Count mode starts as "prefix0/max suffix", and percent mode starts as "prefix0suffix".
    if (!percentMode) progressText.setText(this.prefix + "0" + "/" + this.max + this.suffix);
    else progressText.setText(this.prefix + "0" + this.suffix);
    
    
    // Background goes in at index 0 and both bars at index 1, so the bars sit above the background
    // and the labels, appended last, draw over the bars; the second row is pushed down one bar
    // height by topMargin.
    layout.addView(background, 0, new FrameLayout.LayoutParams(bgWidth, bgHeight, Gravity.LEFT | Gravity.CENTER));
    FrameLayout.LayoutParams progressTextParams = new FrameLayout.LayoutParams(progressWidth - 20, progressHeight, Gravity.LEFT | Gravity.TOP);
    progressTextParams.leftMargin = 10;
    layout.addView(progressBar, 1, progressTextParams);
    layout.addView(progressText, progressTextParams);
    FrameLayout.LayoutParams secondProgressParams = new FrameLayout.LayoutParams(progressWidth - 20, progressHeight, Gravity.LEFT | Gravity.TOP);
    secondProgressParams.leftMargin = 10;
    secondProgressParams.topMargin = progressHeight;
    layout.addView(secondProgressBar, 1, secondProgressParams);
    layout.addView(secondProgressText, secondProgressParams);
    FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(bgWidth / 3, progressHeight, Gravity.LEFT | Gravity.CENTER);
    cancelParams.leftMargin = progressWidth;
    layout.addView(cancelButton, 1, cancelParams);
    // Not cancelable, so the back key and outside touches do nothing; only the button or cancel()
    // can close the dialog.
    dialog = new AlertDialog.Builder(c, R.style.AppTheme_DialogTheme)
      .setView(layout)
      .setCancelable(false)
      .show();
    
    WindowManager.LayoutParams paramsDlg = dialog.getWindow().getAttributes();
    
    dialog.getWindow().setAttributes(paramsDlg);
    
    
    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.cancel();
      }
    });
    
    // Every close goes through here: the dialog is dismissed, its views dropped, and cancelled set
    // so the worker can stop.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(final DialogInterface dialog) {
        dialog.dismiss();
        layout.removeAllViews();
        DualProgressDialog.this.cancelled = true;
      }
    });
  }
  
  /**
   * The field is stored at once, but the bar only gets the new range when the posted Runnable
   * runs, after any work posted earlier.
   */
  public final void setSecondMax(final int max) {
    this.secondMax = max;
    if (!this.async) {
      secondProgressBar.setMax(this.secondMax);
    }
    else {
      handler.post(new Runnable() {
        public void run() {
          secondProgressBar.setMax(secondMax);
        }
      });
    }
  }
  
  /**
   * An index below zero sets both bars to the same value, 0 sets only the first and 1 only the
   * second. In percent mode the label is value * 100 / max, for example 3 of 8 shows 37.
   */
  public final void setProgress(final int index, final int value) {
    if ((index < 0) || (index == 0)) {
      if (!this.async) {
        this.progress = value;
        progressBar.setProgress(this.progress);
        if (!percentMode) progressText.setText(prefix + this.progress + "/" + this.max + suffix);
        else progressText.setText(prefix + (this.progress * 100 / this.max) + suffix);
      }
      else {
        handler.post(new Runnable() {
            public void run() {
              DualProgressDialog.this.progress = value;
              progressBar.setProgress(DualProgressDialog.this.progress);
              if (!percentMode) progressText.setText(prefix + DualProgressDialog.this.progress + "/" + DualProgressDialog.this.max + suffix);
              else progressText.setText(prefix + (DualProgressDialog.this.progress * 100 / DualProgressDialog.this.max) + suffix);
            }
        });
      }
      
    }
    if ((index < 0) || (index == 1)) {
      if (!this.async) {
        this.secondProgress = value;
        secondProgressBar.setProgress(this.secondProgress);
        if (!secondPercentMode) secondProgressText.setText(secondPrefix + this.secondProgress + "/" + this.secondMax + secondSuffix);
        else secondProgressText.setText(secondPrefix + (this.secondProgress * 100 / this.secondMax) + secondSuffix);
      }
      else {
        handler.post(new Runnable() {
            public void run() {
              DualProgressDialog.this.secondProgress = value;
              secondProgressBar.setProgress(DualProgressDialog.this.secondProgress);
              if (!secondPercentMode) secondProgressText.setText(secondPrefix + DualProgressDialog.this.secondProgress + "/" + DualProgressDialog.this.secondMax + secondSuffix);
              else secondProgressText.setText(secondPrefix + (DualProgressDialog.this.secondProgress * 100 / DualProgressDialog.this.secondMax) + secondSuffix);
            }
        });
      }
    }
  }
  
  /**
   * Goes through dialog.cancel, so the cancel listener runs and sets cancelled just as a button
   * press does.
   */
  public final void cancel() {
    if (!this.async) {
      dialog.cancel();
    }
    else {
      handler.post(new Runnable() {
        public void run() {
          dialog.cancel();
        }
      });
    }
  }
  
  /**
   * In posting mode the += 1 runs on the handler's thread, so increments from several callers are
   * applied one at a time and none is lost; same index rules as setProgress.
   */
  public final void increment(final int index) {
    if ((index < 0) || (index == 0)) {
      if (!this.async) {
        this.progress += 1;
        progressBar.setProgress(this.progress);
        if (!percentMode) progressText.setText(prefix + this.progress + "/" + this.max + suffix);
        else progressText.setText(prefix + (this.progress * 100 / this.max) + suffix);
      }
      else {
        handler.post(new Runnable() {
            public void run() {
              DualProgressDialog.this.progress += 1;
              progressBar.setProgress(DualProgressDialog.this.progress);
              if (!percentMode) progressText.setText(prefix + DualProgressDialog.this.progress + "/" + DualProgressDialog.this.max + suffix);
              else progressText.setText(prefix + (DualProgressDialog.this.progress * 100 / DualProgressDialog.this.max) + suffix);
            }
        });
      }
      
    }
    if ((index < 0) || (index == 1)) {
      if (!this.async) {
        this.secondProgress += 1;
        secondProgressBar.setProgress(this.secondProgress);
        if (!secondPercentMode) secondProgressText.setText(secondPrefix + this.secondProgress + "/" + this.secondMax + secondSuffix);
        else secondProgressText.setText(secondPrefix + (this.secondProgress * 100 / this.secondMax) + secondSuffix);
      }
      else {
        handler.post(new Runnable() {
            public void run() {
              DualProgressDialog.this.secondProgress += 1;
              secondProgressBar.setProgress(DualProgressDialog.this.secondProgress);
              if (!secondPercentMode) secondProgressText.setText(secondPrefix + DualProgressDialog.this.secondProgress + "/" + DualProgressDialog.this.secondMax + secondSuffix);
              else secondProgressText.setText(secondPrefix + (DualProgressDialog.this.secondProgress * 100 / DualProgressDialog.this.secondMax) + secondSuffix);
            }
        });
      }
    }
  }
}
