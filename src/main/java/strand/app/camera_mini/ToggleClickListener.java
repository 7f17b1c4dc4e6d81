package strand.app.camera_mini;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener {
    final CameraPanel.ConvertSession session;

    ToggleClickListener(final CameraPanel.ConvertSession session) {
        this.session = session;
    }

    @Override
    public final void onClick(final View view) {
        // Passes CameraPanel.normalSpeed unchanged, while DecodeSnapshotClickListener passes its
        // inverse.
        session.processInBackground(false, CameraPanel.normalSpeed);
    }
}
