// Stand-in for the ad SDK's icon view (no ad service here): a plain placeholder that its loader fills.
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class b extends TextView {
    a loader;

    public b(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
    }

    /**
     * Ignored here; the SDK's icon view shows or hides its title.
     */
    public void setTitleVisible(boolean visible) {
    }

    public void setIconSpaceEnabled(boolean enabled) {
    }

    public void setListner(a loader) {
        this.loader = loader;
    }
}
