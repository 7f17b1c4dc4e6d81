/*
 * Writes frames handed over through the shared EncodeState into an MJPEG AVI file at path, then
 * registers the file with the media store. Another thread sets encodeState.frame. run polls every
 * 10 ms, compresses each frame to JPEG, writes it as a 00dc chunk and clears frame to ask for the
 * next one. frameReady is false while the worker waits and true once it has taken a frame. The
 * header is written with placeholder sizes while an index chunk is built in memory; after the loop
 * the index is appended and the sizes are patched in place through RandomAccessFile. saving is
 * cleared on every exit path, so the owner can tell the worker has finished.
 */
package strand.app.camera_mini;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

final class EncodeWorker implements Runnable {
    final EncodeState encodeState;
    final String path;
    final int frameRate;
    /**
     * Four values written into the main header right after width and height; null writes four
     * zeros.
     */
    final int[] bounds;
    final int durationSeconds;
    final int lastIndex;
    final DualProgressDialog progressDialog;

    EncodeWorker(EncodeState _encodeState, String _path, int _frameRate, int[] _bounds, int _durationSeconds, int _lastIndex, DualProgressDialog _progress) {
        super();
        this.encodeState = _encodeState;
        this.path = _path;
        this.frameRate = _frameRate;
        this.bounds = _bounds;
        this.durationSeconds = _durationSeconds;
        this.lastIndex = _lastIndex;
        this.progressDialog = _progress;
    }

    @Override
    public final void run() {
        // frameReady stays false until a first frame has been set.
        encodeState.frameReady = false;
        while (encodeState.frame == null) {
            // Stopped before a first frame came: nothing is written.
            if (encodeState.stopped) {
                encodeState.saving = false;
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {/*ignored*/}
        }
        encodeState.frameReady = true;
        int width = encodeState.frame.getWidth();
        int height = encodeState.frame.getHeight();

        // Index chunk built in memory; bytes 4 to 7 hold a size placeholder that is overwritten
        // once the frame count is known.
        ArrayList<Byte> indexChunk = new ArrayList<Byte>();
        indexChunk.add((byte)'i');
        indexChunk.add((byte)'d');
        indexChunk.add((byte)'x');
        indexChunk.add((byte)'1');
        indexChunk.add((byte)0); // サイズ
        indexChunk.add((byte)0);
        indexChunk.add((byte)0);
        indexChunk.add((byte)0);

        int index = 0;
        try {
            // ファイルを作成する
            DataOutputStream dos = null; {
                // Truncates the file and writes only the RIFF tag, then reopens in append mode, so
                // the second stream's size() starts at 0 and trails the file offset by 4 bytes.
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path, false)));
                dos.write(new byte[] {'R', 'I', 'F', 'F'});
                dos.close();
            }
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path, true)));

            dos.write(new byte[] {0, 0, 0, 0});
            dos.write(new byte[] {'A', 'V', 'I', ' '});
            // The header list size is fixed at 192 because every header field has a fixed length:
            // the list spans file bytes 20 to 211.
            dos.write(new byte[] {'L', 'I', 'S', 'T', (byte) 192, 0, 0, 0});
            dos.write(new byte[] {'h', 'd', 'r', 'l', 'a', 'v', 'i', 'h'});
            dos.write(new byte[] {56, 0, 0, 0});
            dos.write(EncodeState.intToBytes(frameRate));
            dos.write(EncodeState.intToBytes(0));
            dos.write(EncodeState.intToBytes(0));
            dos.write(new byte[] {0x10, 0, 0, 0});
            dos.write(EncodeState.intToBytes(0));
            dos.write(EncodeState.intToBytes(0));
            dos.write(EncodeState.intToBytes(1));
            dos.write(EncodeState.intToBytes(0));
            dos.write(EncodeState.intToBytes(width));
            dos.write(EncodeState.intToBytes(height));
            dos.write(bounds != null ? EncodeState.intToBytes(bounds[0]) : EncodeState.intToBytes(0));
            dos.write(bounds != null ? EncodeState.intToBytes(bounds[1]) : EncodeState.intToBytes(0));
            dos.write(bounds != null ? EncodeState.intToBytes(bounds[2]) : EncodeState.intToBytes(0));
            dos.write(bounds != null ? EncodeState.intToBytes(bounds[3]) : EncodeState.intToBytes(0));
            dos.write("LIST".getBytes());
            // 116 bytes covers the stream list from its strl tag to the start of the movi list,
            // file bytes 96 to 211.
            dos.write(new byte[] {116, 0, 0, 0});
            dos.write("strl".getBytes());
            dos.write("strh".getBytes());
            dos.write(new byte[] {56, 0, 0, 0});
            dos.write("vids".getBytes());
            dos.write("MJPG".getBytes());

            dos.write(EncodeState.intToBytes(0));//dwFlags
            dos.write(EncodeState.intToBytes(0));//dwPriority/wLanguage
            dos.write(EncodeState.intToBytes(0));//dwInitialFrames
            dos.write(EncodeState.intToBytes(1000));//dwScale
            dos.write(EncodeState.intToBytes(durationSeconds * 1000));//dwRate
            dos.write(EncodeState.intToBytes(0));//dwStart
            dos.write(EncodeState.intToBytes(lastIndex+1));//dwLength（フレーム数）
            dos.write(EncodeState.intToBytes(width/2*height));//dwSuggestedBufferSize
            dos.write(EncodeState.intToBytes(0));//dwQuality
            dos.write(EncodeState.intToBytes(0));//dwSampleSize
            dos.write(EncodeState.intToBytes(width*height));// rcFrame
            dos.write("\0\0\0\0".getBytes());
            dos.write(new byte[] {'s', 't', 'r', 'f', 40, 0, 0, 0});
            dos.write(new byte[] {40, 0, 0, 0});
            dos.write(EncodeState.intToBytes(width));
            dos.write(EncodeState.intToBytes(height));
            dos.write(new byte[] {1, 0, 24, 0});
            dos.write("MJPG".getBytes());
            dos.write(new byte[] {0, 0, 0, 0});
            dos.write(EncodeState.intToBytes(0));
            dos.write(EncodeState.intToBytes(0));
            dos.write(EncodeState.intToBytes(0));
            dos.write(EncodeState.intToBytes(0));
            dos.write(new byte[] {'L', 'I', 'S', 'T'});
            // The reopened stream has not counted the 4-byte RIFF tag: dos.size() is 212 here, so
            // +4 gives 216, the file offset of the movi list's size field.
            int sizePos = dos.size() + 4;
            dos.write(new byte[] {0, 0, 0, 0});
            dos.write(new byte[] {'m', 'o', 'v', 'i'});
            int lastLength = 0;
            int sizeLIST = 0;
            int lastSize = 0;
            index = 0;
            // -1 marks that no frame has been indexed yet; offsets count from the movi tag, so the
            // first chunk sits at 4.
            int size = -1;
            int indexSize = 0;

            while (true) {
                if (encodeState.stopped) break;
                if (progressDialog.cancelled) break;
                Bitmap bitmap = encodeState.frame;
                Canvas canvas = new Canvas(bitmap);

                // インデックスに追加していきます
                EncodeState.appendBytes(indexChunk, new byte[] {'0', '0', 'd', 'c'});
                EncodeState.appendBytes(indexChunk, EncodeState.intToBytes(0x10));
                // Each offset adds the previous chunk's 8-byte header, data and pad byte: a first
                // JPEG of 1001 bytes at offset 4 puts the second at 4 + 1001 + 8 + 1 = 1014.
                if (size>=0) {
                    size += lastLength + 8 + lastSize;
                } else
                    size = 4;
                EncodeState.appendBytes(indexChunk, EncodeState.intToBytes(size));

                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs);
                byte[] jpeg = bs.toByteArray();

                dos.write(new byte[] {'0', '0', 'd', 'c'});
                lastLength = jpeg.length;
                dos.write(EncodeState.intToBytes(lastLength));

                dos.write(jpeg);
                // Odd lengths get one zero byte so the next chunk starts on an even offset;
                // lastSize carries that byte into the next index offset.
                if ((lastLength&1) == 0)
                    lastSize = 0;
                if ((lastLength&1) == 1) {
                    lastSize = 1;
                    dos.write(0); // パディング
                }
                EncodeState.appendBytes(indexChunk, EncodeState.intToBytes(lastLength));
                index++;
                // 16 bytes per index entry: chunk id, flags, offset and length.
                indexSize += 0x10;
                // sizeLIST counts only JPEG data and padding; the 8-byte chunk headers are added
                // at the end as index * 8.
                sizeLIST += lastLength + lastSize;
                // Clearing frame tells the producer this frame is consumed and the next may be
                // set.
                encodeState.frame = null;
                progressDialog.suffix = " ("+ImageUtils.formatBytes(sizeLIST)+')';
                progressDialog.increment(0);

                // 2GB以上になったら終了
                if (sizeLIST >= 2100000000) {
                    // Setting cancelled makes both the wait loop and the outer loop end, while
                    // exceededLimit selects the message shown.
                    encodeState.exceededLimit = true;
                    progressDialog.cancelled = true;
                }
                // 次のフレームを待つ
                encodeState.frameReady = false;
                // May end with frame still null when cancelled or stopped; the checks after it
                // then leave the outer loop.
                while (encodeState.frame == null) {
                    if (progressDialog.cancelled) break;
                    if (encodeState.stopped) break;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {/*ignored*/}
                }
                encodeState.frameReady = true;
                if (progressDialog.cancelled) break;
                if (encodeState.stopped) break;
            }

            // Index payload size is 16 per frame, e.g. 30 frames give 480.
            int len = indexSize;
            byte[] temp;
            {
                temp = EncodeState.intToBytes(len);
                indexChunk.set(4, temp[0]);
                indexChunk.set(5, temp[1]);
                indexChunk.set(6, temp[2]);
                indexChunk.set(7, temp[3]);
            }
// チャンク4バイト境界に合わせる
            {
                // Pads the movi data to a multiple of 4, e.g. sizeLIST & 3 of 1 adds three zero
                // bytes and 3 to sizeLIST.
                len = sizeLIST&3;
                if (len==1) {
                    dos.write(0);
                    dos.write(0);
                    dos.write(0);
                    sizeLIST += 3;
                }
                if (len==2) {
                    dos.write(0);
                    dos.write(0);
                    sizeLIST += 2;
                }
                if (len==3) {
                    dos.write(0);
                    sizeLIST += 1;
                }
            }
// インデックスを書き込む
            for (int i = 0; i < indexChunk.size(); i++) {
                dos.write(indexChunk.get(i));
            }
            dos.flush();
            dos.close();
// 自分でチャンクサイズ変更していきましょう
            RandomAccessFile raf = new RandomAccessFile(path, "rw");
            raf.seek(sizePos);
            // Adds the 4-byte movi tag; with two JPEGs of 1001 and 1000 bytes, sizeLIST is 1002 +
            // 1000 = 2002, padded to 2004, plus 4 is 2008, plus 2 * 8 gives 2024.
            sizeLIST += 4;
            raf.write(EncodeState.intToBytes(sizeLIST + index * 8), 0, 4);
// フレーム数変更
            raf.seek(48);
            raf.write(EncodeState.intToBytes(index), 0, 4);
//ファイルのサイズ変更-8
            raf.seek(4);
            // The RIFF size excludes the 8 bytes of the RIFF tag and the size field itself.
            raf.write(EncodeState.intToBytes((int)raf.length()-8), 0, 4);
// 保存完了!
            raf.close();
        } catch (FileNotFoundException e) {
            // Any failure deletes the partial file, and the method returns before the media-store
            // entry is created.
            new File(path).delete();
            MiniCameraUtils.showToast("エラー", "Error");
            progressDialog.cancel();
            encodeState.saving = false;
            return;
        } catch (IOException e) {
            new File(path).delete();
            MiniCameraUtils.showToast("エラー", "Error");
            progressDialog.cancel();
            encodeState.saving = false;
            return;
        }  catch (OutOfMemoryError e) {
            new File(path).delete();
            MiniCameraUtils.showToast("メモリ不足です", "Out of memory");
            progressDialog.cancel();
            encodeState.saving = false;
            return;
        }
        // The bar is filled only on a run that was not cancelled.
        if (!progressDialog.cancelled)
            progressDialog.setProgress(0, progressDialog.max);
// 最後にタイトル登録
        float frameRateFloat = (float)index/durationSeconds;
        {
            ContentValues cv = new ContentValues(7);
            // path must contain a '/', since substring(0, -1) would throw.
            String title = path.substring(path.lastIndexOf("/")+1);
            String filepath = path.substring(0, path.lastIndexOf("/"));
            cv.put(MediaStore.Video.Media.TITLE, title);
            cv.put(MediaStore.Video.Media.DISPLAY_NAME, title);
            cv.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            cv.put(MediaStore.Video.Media.MIME_TYPE, "video/x-msvideo");
            cv.put(MediaStore.Video.VideoColumns.DATA, path);
            cv.put(MediaStore.Video.Media.DURATION, frameRateFloat*1000);
            MiniCameraUtils.appContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
        }
        String msg;
        if (encodeState.exceededLimit)
            if (!MiniCameraUtils.useEnglish)
                msg = "2.1GBを超えました。";
            else
                msg = "It exceeded 2.1 GB.";
        else if (!progressDialog.cancelled)
            if (!MiniCameraUtils.useEnglish)
                msg = "保存しました。";
            else
                msg = "Saved.";
        else
            if (!MiniCameraUtils.useEnglish)
                msg = "キャンセル前まで保存しました。";
            else
                msg = "It saved until canceled.";
        if (MiniCameraUtils.debugMode) {
            msg += '\n'+ImageUtils.formatBytes(new File(path).length());
        }
        MiniCameraUtils.showToast(msg, msg);
        // Also true after the 2.1 GB limit, because that case sets cancelled as well.
        if (progressDialog.cancelled) {
            encodeState.savedPartially = true;
        }
        encodeState.saving = false;
    }
}
