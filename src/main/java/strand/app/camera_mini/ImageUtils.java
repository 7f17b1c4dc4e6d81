/*
 * Static helpers for the camera screens: aspect-preserving bitmap scaling, human-readable byte
 * sizes, a heap headroom check before large allocations, and shared Paint objects that initPaints
 * configures from the button size. The Paint fields and sizes are process-wide statics, so
 * initPaints sets them for every caller at once.
 */
package strand.app.camera_mini;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class ImageUtils
{
  
  /**
   * Uses the smaller of the two ratios so the result fits inside the box with its aspect ratio
   * kept; 400x200 into 100x100 gives ratios 0.25 and 0.5 and yields 100x50, with filtering on.
   */
  public static Bitmap scaleBitmap(Bitmap bitmap, final float newWidth, final float newHeight) {
    if (bitmap == null) {
      return null;
    }
    Matrix matrix = new Matrix();
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    
    float widthRatio = newWidth / width;
    float heightRatio = newHeight / height;
    
    float ratio = ((widthRatio) > (heightRatio) ? (heightRatio) : (widthRatio));
    
    matrix.postScale(ratio, ratio);
    
    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    
  }
  
  private static int cachedMin = -1;
  private static int cachedMax = -1;
  private static int cachedOffset = -1;
  private static int cachedRadius = -1;
  
  private static int screenSize, textSize;

  private static final int blueOverlay   = Color.argb(154,   0, 128, 255);
  private static final int yellowOverlay = Color.argb(154, 255, 255, 0);
  private static final int redOverlay    = Color.argb(154, 255, 64,  64);
  private static final int blackOverlay  = Color.argb(154,   0,  0,  0);
  private static final int whiteOverlay  = Color.argb(154, 255, 255, 255);
  
  /**
   * Below 1024 bytes prints bytes, below 1000000 prints whole KB (2048 gives "2KB"), else MB with
   * two fraction digits: 1500000 is 1 MB plus 440 KB, padded to "440" and cut to "1.44MB".
   */
  public static String formatBytes(final long value) {
    if (value < 1024) return String.valueOf(value) + "B";
    if (value < 1000000) return String.valueOf(value >> 10) + "KB";
    long megabytes = value >> 20;
    // remaining kilobytes, shown as the first two digits of a three digit fraction
    long remainder = (value - (megabytes << 20)) >> 10;
    // Leftover KB can reach 1023; 1000 or more would need four digits, so it rounds up to the next
    // whole MB with ".00".
    if (remainder >= 1000) {
      megabytes += 1;
      remainder = 0;
    }
    String remainderString = "0000" + String.valueOf(remainder);
    return megabytes + "." + remainderString.substring(remainderString.length() - 3).substring(0, 2) + "MB";
  }
  
  static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
  
  private static final long maxMemory = Runtime.getRuntime().maxMemory();
  
  private final static Runtime runtime = Runtime.getRuntime();
  
  /**
   * Needs five bytes per cell of bytes_x by bytes_y (1000x1000 asks for 5000000); on a first
   * failure it requests a collection, waits 1 ms and checks once more.
   */
  public static boolean canAllocate(int bytes_x, int bytes_y)
  {
    long totalAvailableMemory = (long)bytes_x * (long)bytes_y * 5;
    if (totalAvailableMemory <= availableMemory()) return true;
    runtime.gc();
    MiniCameraUtils.sleepMillis(1);
    return (totalAvailableMemory <= availableMemory());
  }
  
  /**
   * On SDK 11 and later the headroom is maxMemory minus the heap already claimed plus the free
   * part of it; the older branch also subtracts the native heap allocated size.
   */
  private static long availableMemory() {
    long result;
    if (sdkVersion >= 11) {
      long free = runtime.freeMemory();
      long used = runtime.totalMemory();
      result = maxMemory - used + free;
    } else {
      long free = android.os.Debug.getNativeHeapAllocatedSize();
      long used = runtime.freeMemory();
      long total = runtime.totalMemory();
      result = maxMemory - total + used - free;
    }
    return result;
  }
  
  /**
   * Reads MiniCameraUtils.buttonSize, so it must run after that is set. A buttonSize of 60 gives a
   * text size of 20, drawn at 19.
   */
  public static void initPaints() {
    fillPaint.setAntiAlias(true);
    
    // buttonSize is copied into screenSize, and textSize is a third of it.
    screenSize = MiniCameraUtils.buttonSize;
    textSize = MiniCameraUtils.buttonSize / 3;
    
    strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
    
    textPaint.setTextSize(textSize - 1);
    textPaint.setAntiAlias(true);
    textPaint.setTextAlign(android.graphics.Paint.Align.RIGHT);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextScaleX(0.9f);
  }
  
  
  /**
   * Created during class initialisation, before initPaints runs, so initPaints only configures
   * these existing objects.
   */
  private static Paint fillPaint = new Paint();
  private static Paint strokePaint = new Paint();
  private static Paint textPaint = new Paint();
  
  public static boolean enabled = true;
  public static boolean secondaryEnabled = true;
  
}
