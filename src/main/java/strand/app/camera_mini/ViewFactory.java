/*
 * Builds and places simple views. Static helpers add children to a FrameLayout with a given size,
 * gravity and margins, while instances create buttons and text views labelled in Japanese or
 * English.
 */
package strand.app.camera_mini;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

public final class ViewFactory
{
	/**
	 * Language is captured when the instance is created, so a later change to
	 * MiniCameraUtils.useEnglish does not affect existing factories.
	 */
	boolean english = MiniCameraUtils.useEnglish;
	
	/**
	 * Inserts the block at index 0, so it lies beneath every child already added.
	 */
	static void addColoredView(FrameLayout parent, int width, int height, int color)
	{
		TextView textView = new TextView(MiniCameraUtils.appContext);
		textView.setBackgroundColor(color);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
		parent.addView(textView, 0, lp);
	}

	static void addViewAtTopLeft(FrameLayout parent, View childView, int w, int h, int left, int top)
	{
		addViewWithMargins(parent, childView, w, h, Gravity.LEFT | Gravity.TOP, left, top, 0, 0);
	}

	static void addViewWithMargins(FrameLayout parent, View childView, int w, int h, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin)
	{
		FrameLayout.LayoutParams lp = new LayoutParams(w, h, gravity);
		lp.leftMargin = leftMargin;
		lp.topMargin = topMargin;
		lp.rightMargin = rightMargin;
		lp.bottomMargin = bottomMargin;
		parent.addView(childView, lp);
	}

	ViewFactory()
	{
		english = MiniCameraUtils.useEnglish;
	}

	/**
	 * textSize is in raw pixels, not scaled units.
	 */
	final Button createButton(String jaString, String enString, float textSize)
	{
		Button button = new Button(MiniCameraUtils.appContext);
		if (!english)
		{
			button.setText(jaString);
		}
		else
		{
			button.setText(enString);
		}
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		return button;
	}

	final TextView createTextView(String jaString, String enString, float textSize, int textColor, int backgroundColor)
	{
		// A null English string falls back to the Japanese one.
		if (enString == null)
		{
			enString = jaString;
		}
		TextView textView = new TextView(MiniCameraUtils.appContext);
		if (!english)
		{
			textView.setText(jaString);
		}
		else
		{
			textView.setText(enString);
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(textColor);
		textView.setBackgroundColor(backgroundColor);
		return textView;
	}
}
