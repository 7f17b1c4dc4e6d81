/*
 * Click handler bound to one ConvertSession; it ignores the clicked view and leaves all the work
 * to restoreState.
 */
package strand.app.camera_mini;

import android.view.View;

/**
 * Restores the convert session's saved state when clicked.
 */
final class ReshootClickListener implements View.OnClickListener{

    final CameraPanel.ConvertSession session;

    ReshootClickListener(final CameraPanel.ConvertSession session){
        this.session = session;
    }

    @Override
    public final void onClick(View view){
        session.restoreState();
    }
}
