/*
 * Builds and shows a cancelable alert dialog from MiniCameraUtils.appContext, choosing English or
 * the other text by MiniCameraUtils.useEnglish, and adds a button for each non-null label. It
 * reports the choice back through two one-element arrays shared with whoever created it. Each
 * listener writes a code into result[0] and then clears running[0], so a waiting thread can poll
 * running and read result once it turns false: -1 on cancel, 0 positive, 1 negative, 2 neutral.
 */
package strand.app.camera_mini;

final class ChoiceDialogRunnable implements Runnable {
    final String message;
    final String englishMessage;
    final String positive;
    final String englishPositive;
    final String negative;
    final String englishNegative;
    final String neutral;
    final String neutralEnglish;
    /**
     * These one-element arrays act as out-parameters shared with the caller. result is written
     * before running is cleared, so a poller that sees false reads the final code.
     */
    final int[] result;
    final boolean[] running;

    ChoiceDialogRunnable(String message, String englishMessage, String positive,
                         String englishPositive, String negative, String englishNegative,
                         int[] result, boolean[] running) {
        this.message = message;
        this.englishMessage = englishMessage;
        this.positive = positive;
        this.englishPositive = englishPositive;
        this.negative = negative;
        this.englishNegative = englishNegative;
        this.neutral = null;
        this.neutralEnglish = null;
        this.result = result;
        this.running = running;
    }

    @Override
    public final void run() {
        // Language is read when run executes, not at construction, so a toggle between posting and
        // running changes the shown text.
        String finalMsg = message;
        if (MiniCameraUtils.useEnglish) finalMsg = englishMessage;

        String finalPos = positive;
        if (MiniCameraUtils.useEnglish) finalPos = englishPositive;

        String finalNeg = negative;
        if (MiniCameraUtils.useEnglish) finalNeg = englishNegative;

        String finalNeu = neutral;
        if (MiniCameraUtils.useEnglish) finalNeu = neutralEnglish;

        android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(MiniCameraUtils.appContext);
        builder.setMessage(finalMsg);
        // Being cancelable, the back key or a touch outside ends the dialog through the cancel
        // listener with -1.
        builder.setCancelable(true);

        builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(android.content.DialogInterface dialog) {
                result[0] = -1;
                running[0] = false;
            }
        });

        // A null label skips that button, so the dialog may offer only the cancel path.
        if (finalPos != null) {
            builder.setPositiveButton(finalPos,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(android.content.DialogInterface dialog, int which) {
                            result[0] = 0;
                            running[0] = false;
                        }
                    });
        }

        if (finalNeg != null) {
            builder.setNegativeButton(finalNeg,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(android.content.DialogInterface dialog, int which) {
                            result[0] = 1;
                            running[0] = false;
                        }
                    });
        }

        if (finalNeu != null) {
            builder.setNeutralButton(finalNeu,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(android.content.DialogInterface dialog, int which) {
                            result[0] = 2;
                            running[0] = false;
                        }
                    });
        }

        builder.show();
    }
}
