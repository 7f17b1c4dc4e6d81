package strand.app.camera_mini;

import android.view.MotionEvent;
import android.view.View;

/**
 * Returning true consumes every touch, so views beneath never get them.
 */
final class ConsumeTouchListener2 implements View.OnTouchListener {
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        return true;
    }
}
