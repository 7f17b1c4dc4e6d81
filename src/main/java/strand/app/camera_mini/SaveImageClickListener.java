/*
 * Saves the current image as a timestamped JPEG under rootDir when Save is tapped. Without a
 * source file path, or with resizing off, it writes the preview bitmap held in bitmaps[0], rotated
 * 90 degrees in vertical mode, and restores the session right away on the calling thread.
 * Otherwise a background thread first writes that preview to the same path, then decodes the
 * full-size source file, blurs it and replaces the preview file with the result. When done, the
 * thread clears CameraPanel.filePath and posts session.restoreState() to the main handler.
 */
package strand.app.camera_mini;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

final class SaveImageClickListener implements View.OnClickListener{

    final Bitmap[] bitmaps;
    final CameraPanel.ConvertSession session;

    SaveImageClickListener(final Bitmap[] bitmaps, final CameraPanel.ConvertSession session){
        this.bitmaps = bitmaps;
        this.session = session;
    }

    @Override
    public final void onClick(View view){
        final SimpleDateFormat sdf =
            new SimpleDateFormat("yyyyMMdd-HHmmss");
        // The name has one-second resolution, so two saves within the same second write to the
        // same path.
        final String path = MiniCameraUtils.rootDir + "/" +
            sdf.format(Calendar.getInstance().getTime()) + ".jpg";

        if(CameraPanel.filePath == null || CameraPanel.resizeEnabled == false){
            Bitmap bitmapVertical = null;
            // If the rotated copy can't be allocated, the OutOfMemoryError is swallowed and the
            // unrotated bitmap is saved instead.
            if(CameraPanel.vertical == true){try{
                final Matrix m = new Matrix();
                m.setRotate(90);
                bitmapVertical = 
                    Bitmap.createBitmap(bitmaps[0] ,0 ,0 ,bitmaps[0].getWidth() ,bitmaps[0].getHeight() ,m ,true);}catch(OutOfMemoryError e){}
            }
            final Bitmap saveBitmap = (bitmapVertical != null) ? bitmapVertical : bitmaps[0];
            (new ImageFileManager()).saveBitmap(saveBitmap, path, MiniCameraUtils.appContext);
            MiniCameraUtils.showCenteredToast("保存しました", "Saved");

            session.restoreState();
            return;
        }else{
            (new Thread(new Runnable(){
                @Override
                public final void run(){
                    {
                        Bitmap bitmapVertical = null;
                        if(CameraPanel.vertical == true){try{
                            final Matrix m = new Matrix();
                            m.setRotate(90);
                            bitmapVertical = 
                                Bitmap.createBitmap(bitmaps[0] ,0 ,0 ,bitmaps[0].getWidth() ,bitmaps[0].getHeight() ,m ,true);}catch(OutOfMemoryError e){}
                        }
                        if(bitmapVertical != null){
                            (new ImageFileManager()).saveBitmap(bitmapVertical, path, MiniCameraUtils.appContext);
                            bitmapVertical.recycle();
                        }else{
                            (new ImageFileManager()).saveBitmap(bitmaps[0], path, MiniCameraUtils.appContext);
                        }
                        // bitmaps[0] is recycled here, so nothing later in this thread may draw
                        // from it.
                        bitmaps[0].recycle();
                    }
                    try{
                        Bitmap bitmap = BitmapFactory.decodeFile(CameraPanel.filePath);
                        if(CameraPanel.squareOutput == true){
                            // Center crop to the shorter side: a 4000x3000 image gives size 3000,
                            // x offset 500 and y offset 0.
                            final int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                            bitmap = Bitmap.createBitmap(
                                bitmap,
                                (bitmap.getWidth() - size) / 2,
                                (bitmap.getHeight() - size) / 2,
                                size,
                                size,
                                null,
                                true);
                        }
                        final int width = bitmap.getWidth();
                        final int height = bitmap.getHeight();
                        // The blur rectangle is scaled from the ratio pairs to this bitmap's size;
                        // with width 4000 and horizontal ratios 0.4 and 0.6 it spans x 1600 to
                        // 2400.
                        final boolean ok = 
                            BlurFilter.applyBlurDefault(
                                bitmap, 
                                new Rect(
                                    (int)(width  * CameraPanel.horizontalRatios[0]),
                                    (int)(height * CameraPanel.verticalRatios[0]),
                                    (int)(width  * CameraPanel.horizontalRatios[1]),
                                    (int)(height * CameraPanel.verticalRatios[1])),
                                    CameraPanel.vertical,
                                    CameraPanel.outdoor);
                        // Rotation happens after the blur, so the rectangle is computed in the
                        // unrotated source's coordinates.
                        Bitmap bitmapVertical = null;
                        if(CameraPanel.vertical == true){try{
                            final Matrix m = new Matrix();
                            m.setRotate(90);
                            bitmapVertical = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight() , m, true);}catch(OutOfMemoryError e){}
                        }
                        final Bitmap saveBitmap = 
                            (bitmapVertical != null) ? bitmapVertical : bitmap;
                        (new ImageFileManager()).deleteImage(path, MiniCameraUtils.appContext);
                        if(ok == true){
                            (new ImageFileManager()).saveBitmap(saveBitmap, path, MiniCameraUtils.appContext);
                            MiniCameraUtils.showToast(
                                "保存しました", "Saved");
                        }else{
                            MiniCameraUtils.showToast(
                                "キャンセルしました", "Cancel");
                        }
                    }catch(OutOfMemoryError | NullPointerException e){
                        // The preview written at the start is what remains saved, also when the
                        // source is gone or can't be decoded and its bitmap is null.
                        MiniCameraUtils.showToast(
                            "プレビューサイズで保存しました", "Save preview image");
                    }
                    // With filePath cleared, later saves and shares take the direct preview branch
                    // until a new source path is set.
                    CameraPanel.filePath = null;
                    // restoreState runs on the main thread through mainHandler, after the
                    // full-size result or the fallback has been handled.
                    MiniCameraUtils.mainHandler.post(
                        new Runnable(){
                            @Override
                            public final void run(){
                    session.restoreState();
                            }
                        });
                }
            })).start();
            return;
        }
    }
}
