/*
 * Click handler that reruns the session's background processing on its current bitmaps without
 * reloading from disk, always passing false first.
 */
package strand.app.camera_mini;

import android.view.View;

final class ReconvertClickListener implements View.OnClickListener {
    final CameraPanel.ConvertSession session;

    ReconvertClickListener(final CameraPanel.ConvertSession session) {
        this.session = session;
    }

    @Override
    public final void onClick(final View view) {
        // Passes CameraPanel.normalSpeed unchanged, while CompareClickListener passes its
        // inverse.
        session.processInBackground(false, CameraPanel.normalSpeed);
    }
}
