/*
 * Handles clicks on the mode dialog's options by view id. It updates FilePicker.viewMode and the
 * toolbar icon in slot 7, clears currentPath, then closes the dialog.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.view.View;

final class ModeDialogListener implements View.OnClickListener {
    final FilePicker picker;
    final AlertDialog dialog;

    ModeDialogListener(FilePicker picker, AlertDialog dialog) {
        this.picker = picker;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
        case 0:
            picker.toolbarIcons[7].setImageBitmap(FilePicker.icons[10]);
            // viewMode keeps its parity: 0, 2 and 4 stay even and odd values stay odd, while the
            // id picks the pair. Example: mode 3 with id 2 gives 5, and mode 4 with id 0 gives 0.
            FilePicker.viewMode = (byte) ((FilePicker.viewMode == 0 || FilePicker.viewMode == 2
                    || FilePicker.viewMode == 4) ? 0 : 1);
            picker.currentPath = "";
            break;
        case 1:
            picker.toolbarIcons[7].setImageBitmap(FilePicker.icons[11]);
            if (FilePicker.viewMode == 0 || FilePicker.viewMode == 2 || FilePicker.viewMode == 4) {
                FilePicker.viewMode = 2;
            } else {
                FilePicker.viewMode = 3;
            }
            picker.currentPath = "";
            break;
        case 2:
            picker.toolbarIcons[7].setImageBitmap(FilePicker.icons[12]);
            if (FilePicker.viewMode == 0 || FilePicker.viewMode == 2 || FilePicker.viewMode == 4) {
                FilePicker.viewMode = 4;
            } else {
                FilePicker.viewMode = 5;
            }
            picker.currentPath = "";
            break;
        }
        // Runs for every click, so an unmatched id closes the dialog with nothing changed.
        dialog.cancel();
    }
}
