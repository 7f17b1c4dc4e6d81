/*
 * A ScrollView that holds a settable listener and passes scroll changes to the base class
 * unchanged.
 */
package strand.app.camera_mini;

import android.content.Context;
import android.widget.ScrollView;

public final class ObservableScrollView extends ScrollView
{
    /**
     * Starts null and is replaced on each setter call, which also accepts null.
     */
    private OnScrollViewListener scrollListener = null;

    /**
     * Declares no methods.
     */
    public interface OnScrollViewListener
    {
    }

    public ObservableScrollView (final Context context)
    {
        super (context);
    }

    @Override
    protected final void onScrollChanged (final int l, final int t, final int oldl, final int oldt) 
    {
        // Keeps ScrollView's own scroll handling running.
        super.onScrollChanged (l, t, oldl, oldt);
    }

    public final void setOnScrollViewListener (final OnScrollViewListener listener) 
    	{
    	scrollListener = listener;
    	}
}
