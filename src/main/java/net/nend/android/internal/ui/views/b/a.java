/*
 * A RelativeLayout that holds two b web views, f for portrait and g for other orientations, and
 * shows only one of them at a time. setOrientation swaps the visible view and the layout params of
 * container i and image h, and onConfigurationChanged calls it again after each rotation. The int
 * field a_4 records a state code drawn from net.nend.android.c.a. A click, or the loss of window
 * focus in certain states, calls the dismiss delegate set through setDismissDelegate. getStatus
 * reports which kind of incomplete result applies, based on the status of the two web views.
 */
package net.nend.android.internal.ui.views.b;

import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class a extends RelativeLayout implements View.OnClickListener {
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow.
     */
    private boolean n;
    private a_2 e;
    private RelativeLayout.LayoutParams k, j;
    private RelativeLayout.LayoutParams m, l;
    private c c_3;
    private b d;
    private RelativeLayout i;
    private ImageView h;
    public int a_4;
    private net.nend.android.internal.ui.views.b.b f;
    private net.nend.android.internal.ui.views.b.b g;

    public interface c {
    }

    public interface b {
    }

    public interface a_2 {
        void a();
    }

    public net.nend.android.c.b getStatus() {
        // The result is AD_DOWNLOAD_INCOMPLETE if either web view has FAILED. Otherwise it is
        // AD_LOAD_INCOMPLETE, so this method never reports success.
        return (this.f.getStatusCode() == net.nend.android.internal.ui.views.b.b.a.FAILED
                || this.g.getStatusCode() == net.nend.android.internal.ui.views.b.b.a.FAILED)
                ? net.nend.android.c.b.AD_DOWNLOAD_INCOMPLETE
                : net.nend.android.c.b.AD_LOAD_INCOMPLETE;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.n = true;
    }

    @Override
    public void onClick(View v) {
        this.a_4 = net.nend.android.c.a.b;
        a();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setOrientation(newConfig.orientation);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.n = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            // A code of 0 is first set to c.a.b and then dismissed. The codes c.a.a and c.a.c
            // dismiss without being changed, and any other code keeps the view open.
            if (this.a_4 == 0) {
                this.a_4 = net.nend.android.c.a.b;
                a();
            } else if (this.a_4 == net.nend.android.c.a.a || this.a_4 == net.nend.android.c.a.c) {
                a();
            }
        }
    }

    /**
     * Returns false and does nothing when no dismiss delegate has been set.
     */
    private boolean a() {
        if (this.e != null) {
            this.e.a();
            return true;
        }
        return false;
    }

    public void setDismissDelegate(a_2 dismissDelegate) {
        this.e = dismissDelegate;
    }

    public void setOnClickListener(c onClickListener) {
        this.c_3 = onClickListener;
    }

    public void setOnCompletionListener(b onCompletionListener) {
        this.d = onCompletionListener;
    }

    public void setOrientation(int orientation) {
        RelativeLayout.LayoutParams containerParams;
        RelativeLayout.LayoutParams imageParams;
        net.nend.android.internal.ui.views.b.b targetView;
        // In portrait, params j and l apply and f is shown. Any other orientation uses k and m and
        // shows g. The view that does not apply is set to GONE.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            containerParams = this.j;
            imageParams = this.l;
            this.g.setVisibility(View.GONE);
            targetView = this.f;
        } else {
            containerParams = this.k;
            imageParams = this.m;
            this.f.setVisibility(View.GONE);
            targetView = this.g;
        }
        targetView.setVisibility(View.VISIBLE);
        this.h.setLayoutParams(imageParams);
        this.i.setLayoutParams(containerParams);
        // Invalidating the container after its params change makes it redraw with the new layout.
        this.i.invalidate();
    }

    protected a() {
        super(null);
    }
}
