/*
 * Runs a ProgressDialogHelper's dialog setup on the thread it is posted to, always in percent
 * mode. It then sets initDone, releasing the constructor that spins on that flag.
 */
package strand.app.camera_mini;

final class InitProgressRunnable implements Runnable {
    final ProgressDialogHelper helper;
    final int max;
    final String message;
    final String suffix;
    final boolean percentMode;

    InitProgressRunnable(ProgressDialogHelper helper, int max, String message, String suffix) {
        this.helper = helper;
        this.max = max;
        this.message = message;
        this.suffix = suffix;
        this.percentMode = true;
    }

    @Override
    public final void run() {
        helper.setupDialog(max, message, suffix, percentMode);
        helper.initDone = true;
    }
}
