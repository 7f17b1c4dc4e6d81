/*
 * Plays an AVI written by EncodeWorker on the thread that runs it. It skips the fixed-length
 * header, reads each 00dc chunk's length and JPEG, scales the image to width by height and posts
 * it with a frame label to the views through handler. Frames are paced to 1000 / frameRate ms. The
 * static EncodeState.playing flag is polled throughout, so clearing it elsewhere stops playback,
 * and run clears it itself when it ends.
 */
package strand.app.camera_mini;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * AVIファイルのフレームを順に表示して再生します
 */
final class PlaybackTask implements Runnable {
    final EncodeState encodeState;
    final int frameRate;
    final String path;
    final int frameCount;
    final int width;
    final int height;
    final Handler handler;
    final ImageView imageView;
    final TextView textView;

    PlaybackTask(EncodeState _encodeState, int _frameRate, String _path, int _frameCount, int _width, int _height, Handler _handler, ImageView _imageView, TextView _textView) {
        super();
        this.encodeState = _encodeState;
        this.frameRate = _frameRate;
        this.path = _path;
        this.frameCount = _frameCount;
        this.width = _width;
        this.height = _height;
        this.handler = _handler;
        this.imageView = _imageView;
        this.textView = _textView;
    }

    @Override
    public final void run() {
        // frameRate must be positive; integer division gives e.g. 66 ms for 15 fps.
        int millis = 1000 / frameRate;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            byte[] temp = new byte[4];
            // 224 bytes is what EncodeWorker writes before the first chunk: 12 for the RIFF
            // header, 200 for the header list, and 12 for the movi list tag, size and type.
            dis.skip(176 + 16 + 32);
            long fileLength = new File(path).length();

            // Starting one interval back lets the first frame show without waiting.
            long lastTime = System.currentTimeMillis() - millis;
            int i = 0;
            boolean skip = false;
            while (i < frameCount) {
                if (EncodeState.playing) {
                    // Skips the chunk's 00dc tag.
                    dis.skip(4);
                    // サイズを読み込みます
                    if (dis.read(temp) < 4) break;
                    int len = EncodeState.bytesToInt(temp);
                    // A negative length or one beyond the file size is taken as the end of usable
                    // data.
                    if (len < 0 || len > fileLength) break;
                    byte[] jpg = new byte[len];
                    if (dis.read(jpg) < len) break;
                    // Skips the pad byte the encoder writes after odd-length JPEGs.
                    if ((len & 1) == 1)
                        dis.skip(1);
                    Bitmap bitmap = ImageUtils.scaleBitmap(BitmapFactory.decodeByteArray(jpg, 0, len), (int)width, (int)height);
                    long endTime;
                    // Waits in 1 ms steps until a full interval has passed since the previous
                    // frame, or until playing is cleared.
                    do {
                        endTime = System.currentTimeMillis();
                        if ((endTime - lastTime) >= millis)
                            break;
                        else {
                            if (!EncodeState.playing)
                                break;
                            MiniCameraUtils.sleepMillis(1);
                        }
                    } while (true);
                    if (!EncodeState.playing)
                        break;
                    // A gap of two intervals or more, e.g. 132 ms at 15 fps, sets skip; it is
                    // never reset, so every later label gets the " !" prefix.
                    if ((endTime - lastTime) >= (millis+millis))
                        skip = true;
                    String label;
                    if (skip)
                        label = " !"+(i+1)+' ';
                    else
                        label = ' '+Integer.toString(i + 1)+' ';
                    lastTime = endTime;

                    // The views are touched only on the handler's thread; each posted task
                    // captures its own bitmap and label.
                    handler.post(new Runnable() {
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                            textView.setText(label);
                        }
                    });

                    i++;
                } else
                    break;
            }
            // Cleared on both normal and I/O-error exits so other code sees that playback has
            // ended.
            EncodeState.playing = false;
        } catch (IOException e) {
            EncodeState.playing = false;
        } finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (IOException e) { }
        }
    }
}
