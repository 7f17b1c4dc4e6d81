/*
 * Click handler for the sort choices in a FilePicker dialog: the clicked view's id picks the
 * static sort order and the matching toolbar icon, then the dialog closes.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.view.View;

/**
 * View ids 0 to 2 set sortOrder to the same number and show icons[7 + id]. Any other id only
 * closes the dialog.
 */
final class SortDialogListener implements View.OnClickListener {
    final FilePicker picker;
    final AlertDialog dialog;

    SortDialogListener(FilePicker picker, AlertDialog dialog) {
        this.picker = picker;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
        case 0:
            // toolbarIcons[6] is the toolbar slot showing the current order; sortOrder is static,
            // so the choice applies to every FilePicker.
            picker.toolbarIcons[6].setImageBitmap(FilePicker.icons[7]);
            FilePicker.sortOrder = 0;
            break;
        case 1:
            picker.toolbarIcons[6].setImageBitmap(FilePicker.icons[8]);
            FilePicker.sortOrder = 1;
            break;
        case 2:
            picker.toolbarIcons[6].setImageBitmap(FilePicker.icons[9]);
            FilePicker.sortOrder = 2;
            break;
        }
        dialog.cancel();
    }
}
