package strand.app.camera_mini;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

final class DecodeSnapshotClickListener implements View.OnClickListener {
    final CameraPanel.ConvertSession session;

    DecodeSnapshotClickListener(final CameraPanel.ConvertSession session) {
        this.session = session;
    }

    @Override
    public final void onClick(final View view) {
        final CameraPanel.ConvertSession session = this.session;
        // The speed flag is inverted for this run.
        final boolean b = !CameraPanel.normalSpeed;
        final String filePath = CameraPanel.filePath;
        // Reloads the saved file as a mutable copy, replacing whatever slot 0 held.
        session.bitmaps[0] = BitmapFactory.decodeFile(filePath).copy(Bitmap.Config.ARGB_8888, true);
        session.processInBackground(false, b);
    }
}
