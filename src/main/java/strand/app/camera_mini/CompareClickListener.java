/*
 * Click handler bound to one ConvertSession: each click rebuilds the session's first bitmap from
 * CameraPanel.filePath before processing starts, so changes made to the earlier slot-0 bitmap do
 * not carry over, and the first processInBackground argument is always false.
 */
package strand.app.camera_mini;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

final class CompareClickListener implements View.OnClickListener {
    final CameraPanel.ConvertSession session;

    CompareClickListener(final CameraPanel.ConvertSession session) {
        this.session = session;
    }

    @Override
    public final void onClick(final View view) {
        // Reloads the saved file as a mutable copy, replacing whatever slot 0 held.
        session.bitmaps[0] = BitmapFactory.decodeFile(CameraPanel.filePath).copy(Bitmap.Config.ARGB_8888, true);
        // The speed flag is inverted for this run.
        session.processInBackground(false, !CameraPanel.normalSpeed);
    }
}
