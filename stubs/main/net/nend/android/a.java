// Stand-in for the ad SDK's icon loader (no ad service here): fills its registered icon views with
// a plain placeholder.
package net.nend.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class a {
    public final List<b> a_4 = new ArrayList<>();
    public boolean b;
    public boolean c;

    public a(Context context, String apiKey) {
    }

    /** Loads the icons: each registered view shows the placeholder. */
    public void a() {
        b = true;
        for (b icon : a_4) {
            icon.setBackgroundColor(0xFF80DEEA);
            icon.setText("Icon ad");
        }
    }
}
