/*
 * Opens the settings menu and applies each choice to shared state. Labels for orientation, hue,
 * square output and focus guide are built in Japanese, rebuilt in English when useEnglish is set,
 * and shown through MenuDialog, with one listener serving all five rows. Only index 0 of the array
 * fields is used: they act as holders passed in by the caller, so writes to hue[0], square[0],
 * reloadPending[0], bitmaps[0], widths[0] and heights[0] reach whoever else holds the same arrays.
 * After any change except closing, a pending reload restores the original image, and the preview
 * guide is laid out again.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class SettingsDialogClickListener implements View.OnClickListener{

    final int[] hue;
    final boolean[] square;
    final boolean[] outdoorFlag;
    /**
     * When true, the next setting change discards the current bitmap and decodes
     * CameraPanel.filePath again.
     */
    final boolean[] reloadPending;
    final Button saveButton;
    final Button shareButton;
    final Button previewButton;
    final ImageView imageView;
    final Bitmap[] bitmaps;
    final int[] widths;
    /**
     * maxWidth and maxHeight bound the displayed image size; widths[0] and heights[0] hold the
     * clamped values.
     */
    final int maxWidth;
    final int[] heights;
    final int maxHeight;

    SettingsDialogClickListener(
        final int[] hue,
        final boolean[] square,
        final boolean[] outdoorFlag,
        final boolean[] reloadPending,
        final Button saveButton,
        final Button shareButton,
        final Button previewButton,
        final ImageView imageView,
        final Bitmap[] bitmaps,
        final int[] widths,
        final int maxWidth,
        final int[] heights,
        final int maxHeight){
        this.hue = hue;
        this.square = square;
        this.outdoorFlag = outdoorFlag;
        this.reloadPending = reloadPending;
        this.saveButton = saveButton;
        this.shareButton = shareButton;
        this.previewButton = previewButton;
        this.imageView = imageView;
        this.bitmaps = bitmaps;
        this.widths = widths;
        this.maxWidth = maxWidth;
        this.heights = heights;
        this.maxHeight = maxHeight;
    }

    @Override
    public final void onClick(View view){
        String[] items = 
        new String[]{"向き: ", "色調補正: ", "正方形で加工: ", "ピント位置(ガイド表示): ", "(閉じる)"};
        if(CameraPanel.vertical == true){
            items[0] = items[0] + "縦撮り";
        }else{
            items[0] = items[0] + "横撮り";
        }
        // The hue label names a preset only when the value exactly matches highStrength or
        // lowStrength; any other value is shown as its number.
        if(hue[0] == BlurFilter.highStrength){
            items[1] = items[1] + "風景(" + BlurFilter.highStrength + ")";
        }else if(hue[0] == BlurFilter.lowStrength){
            items[1] = items[1] + "室内(" + BlurFilter.lowStrength + ")";
        }else{
            items[1] = items[1] + hue[0];
        }
        if(square[0]){
            items[2] = items[2] + "ON";
        }else{
            items[2] = items[2] + "OFF";
        }
        if(CameraPanel.previewEnabled){
            items[3] = items[3] + "ON";
        }else{
            items[3] = items[3] + "OFF";
        }
        // The English labels replace the Japanese array as a whole, so each suffix is built a
        // second time by the same rules.
        if(MiniCameraUtils.useEnglish == true){
            items = 
            new String[]{"Degree: ", "Hue: ", "Square: ", "Gide: ", "(Close)"};
            if(CameraPanel.vertical == true){
                items[0] = items[0] + "Vertical";
            }else{
                items[0] = items[0] + "Horizontal";
            }
            if(hue[0] == BlurFilter.highStrength){
                items[1] = items[1] + "Outdoor(" + BlurFilter.highStrength + ")";
            }else if(hue[0] == BlurFilter.lowStrength){
                items[1] = items[1] + "Indoor(" + BlurFilter.lowStrength + ")";
            }else{
                items[1] = items[1] + hue[0];
            }
            if(square[0]){
                items[2] = items[2] + "ON";
            }else{
                items[2] = items[2] + "OFF";
            }
            if(CameraPanel.previewEnabled){
                items[3] = items[3] + "ON";
            }else{
                items[3] = items[3] + "OFF";
            }
        }

        final MenuDialog menuDialog = new MenuDialog(
            MiniCameraUtils.appContext, 
            items,
            MiniCameraUtils.chooseStringByLanguage("設定", "Setting"),
            MiniCameraUtils.screenSize,
            MiniCameraUtils.screenHeight);

        // The shown dialog is stored in MiniCameraUtils.dialog so that the close row can cancel
        // it.
        MiniCameraUtils.dialog = menuDialog.dialogBuilder.show();
        final View.OnClickListener listener = new View.OnClickListener(){
            @Override
                public final void onClick(View view){
                    // The switch expects each row's view id to equal its index in items; any other
                    // id, including the close row's, cancels the dialog.
                    switch(view.getId()){
                        case 0:
                            CameraPanel.vertical = !CameraPanel.vertical;
                                // Flipping the orientation resets both ratio pairs to 0.4..0.6, a
                                // centered band covering the middle fifth of each side, before the
                                // preview is laid out again.
                                CameraPanel.verticalRatios = new float[]{0.4f, 0.6f};
                                CameraPanel.horizontalRatios = new float[]{0.4f, 0.6f};
                                CameraPanel.relayoutPreview();
                                ((TextView)view).setText(
                                        MiniCameraUtils.chooseStringByLanguage(
                                            " 向き: " + (CameraPanel.vertical == true ? "縦撮り" : "横撮り"),
                                            "Degree: " + (CameraPanel.vertical == true ? "Vertical" : "Horizontal")));
                                break;
                            case 1:
                                // entries 0 and 1 are the presets, the rest are the values 0..100
                                String[] huePicker = new String[103];
                                // Entry i shows i - 2, so choosing entry 52 sets hue[0] to 50.
                                for(int i = 2; i < 103; i++){
                                    huePicker[i] = (i - 2) + "";
                                }
                                huePicker[0] = 
                                    MiniCameraUtils.chooseStringByLanguage("風景: ", "Outdoor: ") + BlurFilter.highStrength;
                                huePicker[1] = 
                                    MiniCameraUtils.chooseStringByLanguage("室内: ", "Indoor: ") + BlurFilter.lowStrength;
                                (new AlertDialog.Builder(MiniCameraUtils.appContext)).
                                    setItems(
                                            huePicker,
                                            new DialogInterface.OnClickListener(){
                                                @Override
                                                        public final void onClick(DialogInterface dialog, int which){
                                                            if(which == 0){
                                                                hue[0] = BlurFilter.highStrength;
                                                            }else if(which == 1){
                                                                hue[0] = BlurFilter.lowStrength;
                                                            }else{
                                                                hue[0] = Integer.valueOf(huePicker[which]);
                                                            }
                                                            ((TextView)view).setText(
                                                                    MiniCameraUtils.chooseStringByLanguage(
                                                                        " 色調補正: ",
                                                                        " Hue: ") + hue[0]);
                                                        }
                                            }).show();
                                // The picker sets hue[0] only when an entry is chosen, which is
                                // after this handler has already gone on to the reload check and
                                // layout below.
                                break;
                            case 2:
                                square[0] = !square[0];
                                ((TextView)view).setText(
                                        MiniCameraUtils.chooseStringByLanguage(
                                            " 正方形で加工: " + (square[0] == true ? "ON" : "OFF"),
                                            " Square: " + (square[0] == true ? "ON" : "OFF")));
                                break;
                            case 3:
                                // The guide toggle switches previewLayout between VISIBLE and
                                // INVISIBLE, so the guide keeps its place in the layout while
                                // hidden.
                                CameraPanel.previewEnabled = !CameraPanel.previewEnabled;
                                if(CameraPanel.previewEnabled == true){
                                    CameraPanel.previewLayout.setVisibility(View.VISIBLE);
                                }else{
                                    CameraPanel.previewLayout.setVisibility(View.INVISIBLE);
                                }
                                ((TextView)view).setText(
                                        MiniCameraUtils.chooseStringByLanguage(
                                            " ピント位置(ガイド表示): " + (CameraPanel.previewEnabled == true ? "ON" : "OFF"),
                                            " Gide: " + (CameraPanel.previewEnabled == true ? "ON" : "OFF")));
                                break;
                            default:
                                MiniCameraUtils.dialog.cancel();
                                // Returning here skips the reload and the relayout below, so
                                // closing changes nothing.
                                return;
                    }
                    // The first setting change after a pending reload decodes the original file
                    // again. It also forces the guide visible, disables Save and Share and enables
                    // Preview.
                    if(reloadPending[0] == true){
                        reloadPending[0] = false;
                        if(CameraPanel.previewEnabled == false){
                            CameraPanel.previewEnabled = true;
                            CameraPanel.previewLayout.setVisibility(View.VISIBLE);
                        }
                        saveButton.setEnabled(false);
                        shareButton.setEnabled(false);
                        previewButton.setEnabled(true);
                        imageView.setImageBitmap(null);
                        // The image view drops the bitmap before it is recycled, so it never holds
                        // a recycled bitmap.
                        bitmaps[0].recycle();
                        // wait until the old bitmap is released before decoding the original again
                        while(bitmaps[0].isRecycled() == false){
                            MiniCameraUtils.sleepMillis(1);
                        }
                        // The original is decoded again and copied into a mutable ARGB_8888
                        // bitmap, which replaces the holder's entry.
                        bitmaps[0] = BitmapFactory.decodeFile(CameraPanel.filePath).copy(Bitmap.Config.ARGB_8888, true);
                        // Each side is clamped on its own, without keeping the aspect ratio: a
                        // 4000x3000 source with maxima 1080 and 1600 is shown at 1080x1600.
                        widths[0]  = Math.min(bitmaps[0].getWidth(),  maxWidth);
                        heights[0] = Math.min(bitmaps[0].getHeight(), maxHeight);
                        final FrameLayout.LayoutParams layoutParams = 
                            new FrameLayout.LayoutParams(widths[0], heights[0], Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        // The top margin centers the image vertically: maxHeight 1600 and height
                        // 1200 give a margin of 200.
                        layoutParams.topMargin = (maxHeight - heights[0])/2;
                        imageView.setLayoutParams(layoutParams);
                        imageView.setImageBitmap(bitmaps[0]);
                    }
                    // The guide is laid out for the current image size within an area of
                    // screenWidth by screenHeight minus buttonSize.
                    CameraPanel.layoutPreview(
                            widths[0], heights[0],
                            MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight - MiniCameraUtils.buttonSize, true);
                }
        };
        // Rows 0 to 4 all share the one listener, which tells them apart by view id.
        for(int i = 0; i < 5; i++){
            menuDialog.items[i].setOnClickListener(listener);
        }
    }
}
