/*
 * Reads and patches fields at fixed byte offsets in an MJPEG AVI file laid out with a fixed
 * header. isAviFile checks marker strings at set positions, and setFrameRate calls it before
 * writing anything. The other static readers each open the file, skip to one offset and decode
 * four-byte little-endian integers through bytesToInt, while intToBytes produces the same byte
 * order for writing. Every reader closes its stream in a finally block and returns -1, null or an
 * empty string when the file is short or unreadable.
 */
package strand.app.camera_mini;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class EncodeState {
    boolean stopped = false;
    boolean saving = false;
    boolean exceededLimit = false;
    boolean frameReady = false;
    boolean savedPartially = false;
    Bitmap frame = null;

    public static boolean playing = false;

    /**
     * Accepts a file only when all six four-byte markers sit at their expected offsets: RIFF at 0,
     * vids at 108, MJPG at 112, strf at 164, MJPG again at 188 and movi at 220.
     */
    public static boolean isAviFile(String path) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            byte[] buf = new byte[4];
            if (dis.read(buf) < 4) return false;
            if (!bytesMatch(buf, new byte[]{'R', 'I', 'F', 'F'})) return false;
            // After the four RIFF bytes the stream is at offset 4, so skipping 104 lands on 108.
            dis.skip(104);
            if (dis.read(buf) < 4) return false;
            if (!bytesMatch(buf, "vids".getBytes())) return false;
            if (dis.read(buf) < 4) return false;
            if (!bytesMatch(buf, "MJPG".getBytes())) return false;
            // The two markers just read end at 116, and skipping 48 reaches 164.
            dis.skip(48);
            if (dis.read(buf) < 4) return false;
            if (!bytesMatch(buf, "strf".getBytes())) return false;
            dis.skip(20);
            if (dis.read(buf) < 4) return false;
            if (!bytesMatch(buf, "MJPG".getBytes())) return false;
            // Once the second MJPG marker ends at 192, skipping 28 reaches the movi marker at 220.
            dis.skip(28);
            if (dis.read(buf) < 4) return false;
            if (!bytesMatch(buf, "movi".getBytes())) return false;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (IOException e) { /*ignored*/ }
        }
    }

    /**
     * AVIファイルのフレームレートを設定します
     * @param frameRate 設定したいフレームレート
     */
    public static boolean setFrameRate(String path, int frameRate) {
        // The marker check runs first so that a file of another layout is never overwritten, and
        // frameRate must be nonzero because it is used as a divisor below.
        if (!isAviFile(path)) return false;
        try {
            RandomAccessFile raf = new RandomAccessFile(path, "rw");
            raf.seek(32);
            // Writes the time per frame in microseconds, for example 1000000/30 = 33333 for a rate
            // of 30.
            raf.write(intToBytes(1000000/frameRate), 0, 4);
            raf.seek(132);
            // Stores the rate scaled by 1000, so 30 becomes 30000; getFrameRate reads this same
            // offset and divides the scaling back out.
            raf.write(intToBytes(frameRate*1000), 0, 4);
            raf.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only the first four bytes are compared, so both arrays need at least four elements.
     */
    private static boolean bytesMatch(byte[] bytes, byte[] str) {
        for (int i = 0; i < 4; i++) {
            if (bytes[i] != str[i])
                return false;
        }
        return true;
    }

    /**
     * AVIファイルのフレームレートを取得します
     */
    public static int getFrameRate(String path) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            byte[] buf = new byte[4];
            dis.skip(132);
            if (dis.read(buf) < 4)
                return -1;
            // Integer division truncates, so a stored 30000 gives 30 and a stored 29970 gives 29.
            int v = bytesToInt(buf)/1000;
            return v;
        } catch (IOException e) {
            return -1;
        } finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (IOException e) {/*ignored*/}
        }
    }

    /**
     * Adds each byte to the end of the list in order and returns how many were added, which lets
     * callers keep a running offset.
     */
    static int appendBytes(ArrayList<Byte> bytes, byte[] v) {
        int len = v.length;
        for (int i = 0; i < len; i++) {
            bytes.add(v[i]);
        }
        return len;
    }

    static int bytesToInt(byte[] buff) {
        // Reverses the bytes into ByteBuffer's default big-endian order, so {0x30, 0x75, 0x00,
        // 0x00} decodes to 0x7530 = 30000.
        ByteBuffer bb = ByteBuffer.wrap(new byte[] { buff[3], buff[2], buff[1], buff[0] });
        int i = bb.getInt();
        return i;
    }

    static byte[] intToBytes(int value) {
        // Inverse of bytesToInt: 30000 = 0x7530 becomes {0x30, 0x75, 0x00, 0x00}, with the low
        // byte first.
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * あるAVIファイルのフレームレートの説明を取得します
     */
    public static String getFrameRateText(String path) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            byte[] buf = new byte[4];
            // Three consecutive integers at 72, 76 and 80 are tried in turn, and the first nonzero
            // one decides the unit of the text.
            dis.skip(72);
            if (dis.read(buf) < 4) // avimh
                return "";
            int v = bytesToInt(buf);
            if (v != 0)
                return v + "fps";

            if (dis.read(buf) < 4) // avimh
                return "";
            v = bytesToInt(buf);
            if (v != 0)
                return v + MiniCameraUtils.chooseStringByLanguage("秒/枚", "sec/frame");

            if (dis.read(buf) < 4) // avimh
                return "";
            v = bytesToInt(buf);
            if (v != 0)
                return v + MiniCameraUtils.chooseStringByLanguage("分/枚", "min/frame");
            return "";
        } catch (IOException e) {
            return "";
        } finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (IOException e) {/*ignored*/}
        }
    }

    public static int getFrameCount(String path) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            byte[] buf = new byte[4];
            dis.skip(140);
            if (dis.read(buf) < 4)
                return -1;
            // The stored count is reduced by one, so a stored 0 also yields -1, the same value
            // returned on failure.
            int v = bytesToInt(buf)-1;
            return v;
        } catch (IOException e) {
            return -1;
        } finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (IOException e) {/*ignored*/}
        }
    }

    public static int[] getFrameSize(String path) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            byte[] buf = new byte[4];
            // Width is read from offset 64 and height from the four bytes right after it at 68.
            dis.skip(64);
            if (dis.read(buf) < 4)
                return null;
            int width = bytesToInt(buf);
            if (dis.read(buf) < 4)
                return null;
            return new int[] {width, bytesToInt(buf)};
        } catch (IOException e) {
            return null;
        } finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (IOException e) {/*ignored*/}
        }
    }

    public static Bitmap getThumbnail(String path) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            byte[] temp = new byte[4];
            dis.skip(228);
            if (dis.read(temp) < 4)
                return null;
            // The thumbnail length sits at 228 and its image bytes begin directly after it at 232.
            int len = bytesToInt(temp);
            // Rejects a negative length or one larger than the whole file before allocating the
            // buffer.
            if (len < 0 || len > new File(path).length())
                return null;
            byte[] b = new byte[len];
            if (dis.read(b) < len)
                return null;
            // BitmapFactory returns null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(b, 0, len);
        } catch (IOException e) {
            return null;
        } finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (IOException e) {/*ignored*/}
        }
    }
}
