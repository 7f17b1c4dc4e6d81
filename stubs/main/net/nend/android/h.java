// Stand-in for the ad SDK's banner view (no ad service here): a plain placeholder in its slot.
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class h extends TextView {

    public h(Context context, String apiKey) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
    }

    /** Loads the banner: the placeholder shows. */
    public void a() {
        setBackgroundColor(0xFFFFE082);
        setText("Banner ad");
    }
}
