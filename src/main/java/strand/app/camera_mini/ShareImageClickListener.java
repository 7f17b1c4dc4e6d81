/*
 * Shares the current image through the system chooser as tmpDir/miniture.jpg, exposed via
 * FileProvider. When no source path is set or the source file exists, the preview in bitmaps[0] is
 * written synchronously, rotated 90 degrees in vertical mode, and shared at once. Otherwise a
 * background thread writes the preview, then tries to decode the source, blur it and overwrite the
 * file with the result before sharing. If decoding or processing throws OutOfMemoryError or
 * NullPointerException, the preview already written is shared instead.
 */
package strand.app.camera_mini;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;

final class ShareImageClickListener implements View.OnClickListener{

    final Bitmap[] bitmaps;

    ShareImageClickListener(final Bitmap[] bitmaps){
        this.bitmaps = bitmaps;
    }

    @Override
    public final void onClick(View view){
        // One fixed file name is used, so each share overwrites the previous one.
        final String path = MiniCameraUtils.tmpDir + "/miniture.jpg";
        // The background branch runs only when a source path is set and that file does not exist.
        if(CameraPanel.filePath == null || new File(CameraPanel.filePath).exists() == true){
            if(CameraPanel.vertical == true){try{
                final Matrix m = new Matrix();
                m.setRotate(90);
                // The rotated copy replaces bitmaps[0], so for a moment the shared holder contains
                // the rotated image.
                bitmaps[0] = Bitmap.createBitmap(bitmaps[0] , 0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight() , m, true);}catch(OutOfMemoryError e){}
            }
            (new ImageFileManager()).saveBitmap(bitmaps[0], path, null);
            // Rotating back by -90 returns bitmaps[0] to its unrotated orientation for the rest of
            // the screen; if either rotation fails for lack of memory, the entry keeps whatever it
            // held.
            if(CameraPanel.vertical == true){try{
                final Matrix m = new Matrix();
                m.setRotate(-90);
                bitmaps[0] = Bitmap.createBitmap(bitmaps[0] , 0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight() , m, true);}catch(OutOfMemoryError e){}
            }
            final File file = new File(path);
            // The authority string has to match a FileProvider declared for the app, or
            // getUriForFile throws IllegalArgumentException.
            final Uri contentUri = FileProvider.getUriForFile(
                    MiniCameraUtils.appContext,
                    "strand.app.camera_mini.fileprovider",
                    file);
            final String chooser_title =
                MiniCameraUtils.useEnglish == true ? "Choose Send App" : "アプリ選択";
            ShareCompat.IntentBuilder.from(MiniCameraUtils.activity).
            setChooserTitle( chooser_title ).
            setStream( contentUri ).
            setType( "image/jpg" ).
            startChooser();
        }else{
            (new Thread(new Runnable(){
                @Override
                public final void run(){
                    if(CameraPanel.vertical == true){try{
                        final Matrix m = new Matrix();
                        m.setRotate(90);
                        bitmaps[0] = Bitmap.createBitmap(bitmaps[0] , 0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight() , m, true);}catch(OutOfMemoryError e){}
                    }
                    (new ImageFileManager()).saveBitmap(bitmaps[0], path, MiniCameraUtils.appContext);
                    // bitmaps[0], rotated or not, is recycled after the preview is written, and
                    // the holder still points at it afterwards.
                    bitmaps[0].recycle();
                    try{
                        final Bitmap bitmap = BitmapFactory.decodeFile(CameraPanel.filePath);
                        final int width = bitmap.getWidth();
                        final int height = bitmap.getHeight();
                        // Unlike saving, no square crop is applied here; the blur rectangle is
                        // scaled from the ratio pairs, so height 3000 with vertical ratios 0.4 and
                        // 0.6 gives y 1200 to 1800.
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
                        // If rotation fails for lack of memory, the blurred bitmap is shared
                        // unrotated.
                        Bitmap saveBitmap = bitmap;
                        if(CameraPanel.vertical == true){try{
                            final Matrix m = new Matrix();
                            m.setRotate(90);
                            saveBitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight() , m, true);}catch(OutOfMemoryError e){}
                        }

                        (new ImageFileManager()).deleteImage(path, MiniCameraUtils.appContext);

                        // The preview file has already been deleted at this point, so a cancelled
                        // blur shares nothing and leaves no file behind.
                        if(ok == false){
                            MiniCameraUtils.showToast(
                                "キャンセルしました", "Cancel");
                            return;
                        }

                        (new ImageFileManager()).saveBitmap(saveBitmap, path, MiniCameraUtils.appContext);

                        final File file = new File(path);
                        final Uri contentUri = FileProvider.getUriForFile(
                                MiniCameraUtils.appContext,
                                "strand.app.camera_mini.fileprovider",
                                file);
                        final String chooser_title =
                            MiniCameraUtils.useEnglish == true ? "Choose Send App" : "アプリ選択";
                        ShareCompat.IntentBuilder.from(MiniCameraUtils.activity).
                        setChooserTitle( chooser_title ).
                        setStream( contentUri ).
                        setType( "image/jpg" ).
                        startChooser(); 
                    }catch(OutOfMemoryError | NullPointerException e){
                        // share the already saved preview image instead, also when the source is
                        // gone or can't be decoded and its bitmap is null
                        final File file = new File(path);
                        final Uri contentUri = FileProvider.getUriForFile(
                                MiniCameraUtils.appContext,
                                "strand.app.camera_mini.fileprovider",
                                file);
                        final String chooser_title =
                            MiniCameraUtils.useEnglish == true ? "Choose Send App" : "アプリ選択";
                        ShareCompat.IntentBuilder.from(MiniCameraUtils.activity).
                        setChooserTitle( chooser_title ).
                        setStream( contentUri ).
                        setType( "image/jpg" ).
                        startChooser(); 
                    }
                }
            })).start();
        }
    }
}
