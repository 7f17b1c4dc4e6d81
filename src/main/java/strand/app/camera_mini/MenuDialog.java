/*
 * Lays out a menu for an AlertDialog.Builder: an optional title bar, a close button, and a
 * scrollable column of rows built from labels, sized from the given width and height. A prefix on
 * each label picks the row style: "*" for a header and "-" for a disabled row, with other rows
 * selectable. The dialog size is stored in dialogWidth and dialogHeight, and the builder is left
 * in dialogBuilder so the caller can create and show the dialog.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class MenuDialog {
    private int dialogWidth;
    public TextView[] items;
    private int rowHeight;
    private byte selection = -1;
    AlertDialog.Builder dialogBuilder = null;
    private int dialogHeight;

    MenuDialog(Context context, String[] labels, String title, int width, int height) {
        // The text size is 1/25 of the screen's shorter side, using integer division. For example,
        // 1080 gives 43.
        buildLayout(context, labels, title, width, height, MiniCameraUtils.screenSize / 25);
    }

    private void buildLayout(Context context, String[] labels, String title, int width, int height, float textSize) {
        FrameLayout.LayoutParams helpParams;
        // Content takes 90% of the given width, and the list and title are capped at 90% of the
        // given height.
        int contentWidth = (width * 9) / 10;
        int maxHeight = (height * 9) / 10;
        this.selection = (byte) -1;
        // Each row is twice the text height. A text size of 43 gives rows of 86 pixels.
        this.rowHeight = (int) (2.0f * textSize);
        FrameLayout frameLayout = new FrameLayout(context);
        int titleHeight = 0;
        if (title != null && !title.equals("")) {
            // The title bar is 1.4 rows tall: 86 * 1.4 = 120.4, which truncates to 120. With no
            // title it stays 0, so the list starts at the top.
            titleHeight = (int) (this.rowHeight * 1.4d);
            TextView titleView = new TextView(context);
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so text sizes are in raw pixels.
            titleView.setTextSize(0, 1.25f * textSize);
            titleView.setTextColor(Color.WHITE);
            titleView.setBackgroundColor(Integer.MIN_VALUE);
            titleView.setText("  " + title);
            titleView.setGravity(19);
            frameLayout.addView(titleView, new FrameLayout.LayoutParams(contentWidth, titleHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        // The close button is only shown while no other dialog is showing
        boolean closable = MiniCameraUtils.dialog == null || !MiniCameraUtils.dialog.isShowing();
        TextView closeButton = new TextView(context);
        closeButton.setTextSize(0, 1.25f * textSize);
        closeButton.setTextColor(Color.BLACK);
        closeButton.setBackgroundColor(Color.LTGRAY);
        closeButton.setText("x");
        closeButton.setGravity(17);
        // The close button is two thirds of the title height, with a sixth as margin: a title of
        // 120 gives an 80-pixel button and a 20-pixel margin. Without a title, both values are 0.
        int buttonSize = (titleHeight * 4) / 6;
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.RIGHT);
        int buttonMargin = titleHeight / 6;
        closeParams.topMargin = buttonMargin;
        closeParams.rightMargin = buttonMargin;
        frameLayout.addView(closeButton, closeParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Dismisses the shared MiniCameraUtils.dialog only while it is showing, so a tap
                // at any other time does nothing.
                if (MiniCameraUtils.dialog == null || !MiniCameraUtils.dialog.isShowing()) {
                    return;
                }
                MiniCameraUtils.dialog.dismiss();
            }
        });
        if (!closable) {
            // The hidden button still keeps its space in the layout.
            closeButton.setVisibility(4);
        }
        if (this.selection > 0 && title != null && !title.equals("")) {
            TextView helpButton = new TextView(context);
            helpButton.setTextSize(0, 1.25f * textSize);
            helpButton.setTextColor(Color.BLACK);
            helpButton.setBackgroundColor(Color.LTGRAY);
            helpButton.setText("?");
            helpButton.setGravity(17);
            helpParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.RIGHT);
            helpParams.topMargin = buttonMargin;
            helpParams.rightMargin = buttonMargin;
            if (closable) {
                helpParams.rightMargin += buttonSize + 5;
            }
            frameLayout.addView(helpButton, helpParams);
        }
        ObservableScrollView observableScrollView = new ObservableScrollView(context);
        FrameLayout listLayout = new FrameLayout(context);
        this.items = new TextView[labels.length];
        int listHeight = 0;
        for (int index = 0; index < labels.length; index++) {
            this.items[index] = new TextView(context);
            this.items[index].setId(index);
            this.items[index].setGravity(16);
            this.items[index].setTextColor(Color.BLACK);
            this.items[index].setSingleLine(true);
            this.items[index].setEllipsize(TextUtils.TruncateAt.END);
            this.items[index].setTextSize(0, textSize);
            // "*" rows become headers with a light background and "-" rows become gray. Both have
            // their marker replaced by a space and are disabled. Labels starting with 【 or 「 keep
            // their bracket and get no left padding. Every other row is indented by half the text
            // size.
            if (labels[index].startsWith("*")) {
                this.items[index].setBackgroundColor(-8722);
                TextView headerItem = this.items[index];
                StringBuilder headerText = new StringBuilder(" ");
                headerText.append(labels[index].substring(1));
                headerItem.setText(headerText.toString());
                this.items[index].setEnabled(false);
            } else if (labels[index].startsWith("-")) {
                this.items[index].setBackgroundColor(Color.GRAY);
                TextView disabledItem = this.items[index];
                StringBuilder disabledText = new StringBuilder(" ");
                disabledText.append(labels[index].substring(1));
                disabledItem.setText(disabledText.toString());
                this.items[index].setEnabled(false);
            } else if (labels[index].startsWith("【") || labels[index].startsWith("「")) {
                this.items[index].setBackgroundResource(R.drawable.textview_default_color);
                this.items[index].setText(" " + labels[index]);
            } else {
                this.items[index].setPadding((int) (textSize / 2.0f), 0, 0, 0);
                this.items[index].setBackgroundResource(R.drawable.textview_default_color);
                this.items[index].setText(" " + labels[index]);
            }
            // A row height of rowHeight - 2, placed at a top margin of listHeight + 1, leaves a
            // 1-pixel gap above and below each row. Row 2 of 86-pixel rows sits at 173 and is 84
            // pixels tall.
            FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.rowHeight - 2, Gravity.LEFT | Gravity.TOP);
            itemParams.topMargin = listHeight + 1;
            listLayout.addView(this.items[index], itemParams);
            listHeight += this.rowHeight;
        }
        // A blank view inserted at index 0 stretches listLayout to the full list height, behind
        // the rows.
        listLayout.addView(new TextView(context), 0, new FrameLayout.LayoutParams(contentWidth, listHeight, Gravity.LEFT | Gravity.TOP));
        observableScrollView.addView(listLayout, new FrameLayout.LayoutParams(contentWidth, this.rowHeight * labels.length, Gravity.LEFT | Gravity.TOP));
        // The visible list height is capped at the height left under the title. For example, a
        // height of 1920 gives a cap of 1728 - 120 = 1608, so ten rows of 86 (860 pixels) fit
        // without scrolling.
        int visibleHeight = maxHeight - titleHeight;
        if (listHeight <= visibleHeight) {
            visibleHeight = listHeight;
        }
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(contentWidth, visibleHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        scrollParams.topMargin = titleHeight;
        frameLayout.addView(observableScrollView, scrollParams);
        TextView background = new TextView(context);
        background.setBackgroundColor(-12566464);
        // The dark background is added at index 0, so it sits behind the title and the list and
        // covers exactly their combined height.
        frameLayout.addView(background, 0, new FrameLayout.LayoutParams(contentWidth, titleHeight + visibleHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        this.dialogWidth = contentWidth;
        // Adds one and a half rows for the dialog's own frame. In the example above, 120 + 860 +
        // 129 = 1109.
        this.dialogHeight = titleHeight + visibleHeight + ((this.rowHeight * 3) / 2);
        this.dialogBuilder = new AlertDialog.Builder(context, R.style.AppTheme_DialogTheme);
        this.dialogBuilder.setCancelable(true);
        this.dialogBuilder.setView(frameLayout);
    }
}
