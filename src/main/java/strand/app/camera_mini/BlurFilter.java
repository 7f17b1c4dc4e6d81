/*
 * Blurs a bitmap on both sides of a band that stays sharp: left and right of it in portrait mode,
 * above and below it otherwise, with more blur the farther a pixel is from the band. Callers go
 * through applyBlurDefault or applyBlurFullFrame into applyBlur, which runs either the
 * RenderScript path or the CPU path, or both in turn when compareMode is set. Each path puts white
 * behind transparent pixels, applies contrast and any non-zero saturation, and runs the 3x3
 * sharpening in smoothPixels. It then runs its passes while updating a progress display that can
 * cancel them, and returns -1 on cancel or the elapsed milliseconds otherwise. The static
 * pixelBuffer and tempBuffer are shared scratch arrays that must match the bitmap's pixel count
 * before smoothPixels or boxBlurRegion run.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.support.v8.renderscript.RenderScript;

public final class BlurFilter {
    /**
     * When true, applyBlur runs the RenderScript path and then the CPU path on the same input, and
     * shows both timings in a dialog instead of running only one.
     */
    public static boolean compareMode = false;
    public static String statusText = "";
    /**
     * Saturation amounts handed to applySaturation: applyBlurDefault and applyBlurFullFrame pick
     * highStrength for high quality and lowStrength otherwise.
     */
    public static int highStrength = 55;
    public static int lowStrength = 15;
    /**
     * Scratch arrays shared by every blur call. They are reallocated only when the bitmap's pixel
     * count changes, so frames of one size reuse them. pixelBuffer holds the working pixels, and
     * tempBuffer holds the snapshot that smoothPixels and boxBlurRegion read while they write into
     * pixelBuffer.
     */
    private static int[] pixelBuffer, tempBuffer;

    /**
     * RenderScript path: draws bmpIn, a copy of the preprocessed bitmap that the RenderScript
     * objects set up below work on, back over preBitmap in strips. The strips' alpha rises with
     * distance from the band, so the effect fades in away from it. Returns the elapsed
     * milliseconds, or -1 when the progress display was cancelled.
     */
    private static long blurRenderScript(Bitmap preBitmap, Rect preInnerRect, boolean prePortrait, int preSaturation, DualProgressDialog secondProgress) {
        RenderScript rs;
        try {
            rs = RenderScript.a(MiniCameraUtils.appContext);
        } catch (android.support.v8.renderscript.g e) {
            // Getting the RenderScript context failed, so the speed setting is switched to normal
            // and saved, and this call falls back to blurCpu. applyBlurDefault passes
            // CameraPanel.normalSpeed as useCpu, so its calls choose blurCpu while the setting
            // stays on.
            CameraPanel.normalSpeed = true;
            MiniCameraUtils.saveSettings();
            MiniCameraUtils.showToast("高速処理が未対応のため、通常モードに変更しました", "Can not Hi-speed.\nChange normal mode.");
            return blurCpu(preBitmap, preInnerRect, prePortrait, preSaturation, secondProgress);
        }
        ProgressDialogHelper progressHelper = null;
        int width = preBitmap.getWidth();
        int height = preBitmap.getHeight();
        int baseSize = prePortrait ? width : height;
        // Only one pass unless the side along the blur axis exceeds 720 pixels: a 1080-wide
        // portrait frame gets 2, and a 720-wide one gets 1.
        int passCount = baseSize <= 240 || baseSize <= 480 || baseSize <= 720 ? 1 : 2;
        // Timing starts before preprocessing, so the returned duration covers contrast, saturation
        // and sharpening as well as the passes.
        long perf = System.currentTimeMillis();
        Canvas canvas = new Canvas(preBitmap);
        // DST_OVER paints white only behind what is already there, so transparent pixels become
        // white and opaque ones keep their colour. Canvas needs preBitmap to be mutable;
        // loadScaledBitmap's result is.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
        // Contrast, then saturation, are both drawn onto preBitmap before bmpIn is copied from it,
        // so the strips drawn back later carry these adjustments too.
        applyContrast(preBitmap);
        applySaturation(preBitmap, preSaturation);
        int len = width * height;
        try {
            // Sized here because smoothPixels copies into tempBuffer and assumes it holds at least
            // width*height entries.
            if (pixelBuffer == null || pixelBuffer.length != len) {
                pixelBuffer = new int[len];
            }
            if (tempBuffer == null || tempBuffer.length != len) {
                tempBuffer = new int[len];
            }
        } catch (OutOfMemoryError e2) {
            throw e2;
        }
        preBitmap.getPixels(pixelBuffer, 0, width, 0, 0, width, height);
        smoothPixels(pixelBuffer, width, height);
        // With a dual dialog, its second bar is reset to passCount steps shown as a percentage.
        // Without one, this method creates its own ProgressDialogHelper and closes it at the end.
        if (secondProgress != null) {
            secondProgress.setSecondMax(passCount);
            secondProgress.setProgress(1, 0);
            secondProgress.secondPrefix = "";
            secondProgress.secondPercentMode = true;
            secondProgress.secondSuffix = "%";
        } else {
            progressHelper = new ProgressDialogHelper(passCount, "", "%");
        }
        // With no rectangle, the band is a full-width strip around the middle, height/15 tall: for
        // height 1200 it spans rows 560 to 640.
        Rect innerRect = preInnerRect != null ? preInnerRect : new Rect(0, (height / 2) - (height / 30), width, (height / 2) + (height / 30));
        // Mutable ARGB_8888 copy taken after preprocessing; each pass reads strips from it and
        // draws them onto preBitmap through canvas.
        Bitmap bmpIn = preBitmap.copy(Bitmap.Config.ARGB_8888, true);
        android.support.v8.renderscript.a ain = android.support.v8.renderscript.a.a(rs, bmpIn);
        android.support.v8.renderscript.c element = android.support.v8.renderscript.c.b(rs);
        // creates and caches the 4-channel unsigned 8-bit element on first use
        if (rs.s == null) {
            android.support.v8.renderscript.c.b dataType = android.support.v8.renderscript.c.b.UNSIGNED_8;
            switch (dataType) {
                case FLOAT_32:
                case FLOAT_64:
                case SIGNED_8:
                case SIGNED_16:
                case SIGNED_32:
                case SIGNED_64:
                case UNSIGNED_8:
                case UNSIGNED_16:
                case UNSIGNED_32:
                case UNSIGNED_64:
                case BOOLEAN: {
                    android.support.v8.renderscript.c.a dataKind = android.support.v8.renderscript.c.a.USER;
                    long elementId = rs.a(dataType.x, dataKind.i, false, 4);
                    rs.s = new android.support.v8.renderscript.c(elementId, rs, dataType, dataKind, false, 4);
                    break;
                }
                default:
                    throw new android.support.v8.renderscript.e("Cannot create vector of non-primitive type.");
            }
        }
        if (!element.a(rs.s)) {
            if (rs.n == null) {
                android.support.v8.renderscript.c.b dataType = android.support.v8.renderscript.c.b.UNSIGNED_8;
                android.support.v8.renderscript.c.a dataKind = android.support.v8.renderscript.c.a.USER;
                long elementId = rs.a(dataType.x, dataKind.i, false, 1);
                rs.n = new android.support.v8.renderscript.c(elementId, rs, dataType, dataKind, false, 1);
            }
            if (!element.a(rs.n)) {
                throw new android.support.v8.renderscript.e("Unsupported element type.");
            }
        }
        // True only when RenderScript.a() returns true and the device runs below API 19; the value
        // is stored on blur and picks between the two branches below.
        boolean useIncSupp = RenderScript.a() && Build.VERSION.SDK_INT < 19;
        long blurId = rs.b(element.a(rs), useIncSupp);
        android.support.v8.renderscript.j blur = new android.support.v8.renderscript.j(blurId, rs);
        blur.a = useIncSupp;
        blur.s.a(blur.a(blur.s), blur.a);
        if (ain.a_5.b == 0) {
            throw new android.support.v8.renderscript.e("Input set to a 1D Allocation");
        }
        blur.b = ain;
        if (blur.a) {
            long inputId = blur.a(ain);
            blur.s.a(blur.a(blur.s), inputId, blur.a);
        } else {
            blur.s.a(blur.a(blur.s), ain.a(blur.s), blur.a);
        }
        // One Paint is reused for every strip; only its alpha changes between draws.
        Paint paint = new Paint();
        if (prePortrait) {
            // Portrait: strips cover the area left of innerRect.left and right of innerRect.right,
            // over the full height.
            for (int pass = 0; pass < passCount; pass++) {
                blur.b(ain);
                ain.a(bmpIn);
                // This pass's reach from the left border shrinks each pass: with passCount 2 and
                // left 400, pass 0 reaches 400 columns and pass 1 reaches 200. The step is the
                // reach divided by 128, at least 1, so a reach of 400 gives strips 3 columns wide.
                int radful = ((passCount - pass) * innerRect.left) / passCount;
                int prei_left = radful >> 7;
                if (prei_left <= 0) {
                    prei_left = 1;
                }
                int radful2 = ((passCount - pass) * (width - innerRect.right)) / passCount;
                int prei_right = radful2 >> 7;
                if (prei_right <= 0) {
                    prei_right = 1;
                }
                // Both sides use the smaller of the two steps, so istep2 equals istep.
                int istep = Math.min(prei_left, prei_right);
                int istep2 = Math.min(istep, prei_right);
                // Ten one-pixel fade lines are drawn only on the first pass; later passes start
                // their bands right at the reach.
                int fadeCount = 10 - pass;
                if (fadeCount < 0 || pass > 0) {
                    fadeCount = 0;
                }
                int opacity = 10;
                // Fade lines start at the reach and move toward the border with alpha 10, 20, up
                // to 100, so on the first pass opacity is 110 when the bands begin.
                for (int offset = 0; offset < fadeCount; offset++) {
                    paint.setAlpha(opacity);
                    int edge = radful - offset;
                    if (edge <= 0) {
                        break;
                    }
                    Rect line = new Rect(edge - 1, 0, edge, height);
                    canvas.drawBitmap(bmpIn, line, line, paint);
                    opacity += 10;
                    if (offset >= radful) {
                        break;
                    }
                }
                // Bands walk from the reach toward column 0, each istep wide and clipped at 0,
                // with alpha growing by 2 and capped at 255. With opacity starting at 110, the cap
                // is hit after about 73 bands, and every band beyond that is drawn fully opaque.
                for (int offset = fadeCount; offset <= radful; offset += istep) {
                    paint.setAlpha(opacity);
                    int edge = radful - offset;
                    if (edge <= 0) {
                        break;
                    }
                    int start = edge - istep;
                    if (start < 0) {
                        start = 0;
                    }
                    Rect band = new Rect(start, 0, edge, height);
                    canvas.drawBitmap(bmpIn, band, band, paint);
                    opacity += 2;
                    if (opacity > 255) {
                        opacity = 255;
                    }
                }
                // The right side mirrors the left: edges start at width - radful2 and move toward
                // the right border, with their own opacity counter.
                int opacity2 = 10;
                for (int offset = 0; offset < fadeCount; offset++) {
                    paint.setAlpha(opacity2);
                    int edge = (width - radful2) + offset;
                    if (edge >= width) {
                        break;
                    }
                    Rect line = new Rect(edge, 0, edge + 1, height);
                    canvas.drawBitmap(bmpIn, line, line, paint);
                    opacity2 += 10;
                    if (offset >= radful2) {
                        break;
                    }
                }
                // Bands are clipped at width, so the last one never reaches past the bitmap.
                for (int offset = fadeCount; offset <= radful2; offset += istep2) {
                    paint.setAlpha(opacity2);
                    int edge = (width - radful2) + offset;
                    if (edge >= width) {
                        break;
                    }
                    int end = edge + istep2;
                    if (end > width) {
                        end = width;
                    }
                    Rect band = new Rect(edge, 0, end, height);
                    canvas.drawBitmap(bmpIn, band, band, paint);
                    opacity2 += 2;
                    if (opacity2 > 255) {
                        opacity2 = 255;
                    }
                }
                // Cancellation is checked once per pass, after that pass's strips are drawn; a
                // cancelled dialog stops further passes and leads to -1 below.
                if (secondProgress != null) {
                    if (secondProgress.cancelled) {
                        break;
                    }
                    secondProgress.increment(1);
                } else if (progressHelper != null) {
                    if (progressHelper.cancelled) {
                        break;
                    }
                    progressHelper.incrementProgress();
                }
            }
        } else {
            // Landscape works the same way above innerRect.top and below innerRect.bottom, using
            // full-width row strips instead of columns.
            for (int pass = 0; pass < passCount; pass++) {
                blur.b(ain);
                ain.a(bmpIn);
                int ful = ((passCount - pass) * innerRect.top) / passCount;
                int step = ful >> 7;
                if (step <= 0) {
                    step = 1;
                }
                int ful2 = ((passCount - pass) * (height - innerRect.bottom)) / passCount;
                int step2 = ful2 >> 7;
                if (step2 <= 0) {
                    step2 = 1;
                }
                int istep3 = Math.min(step, step2);
                int istep4 = Math.min(istep3, step2);
                int fadeCount = 10 - pass;
                if (fadeCount < 0 || pass > 0) {
                    fadeCount = 0;
                }
                int opacity3 = 10;
                for (int offset = 0; offset < fadeCount; offset++) {
                    paint.setAlpha(opacity3);
                    int edge = ful - offset;
                    if (edge <= 0) {
                        break;
                    }
                    Rect line = new Rect(0, edge - 1, width, edge);
                    canvas.drawBitmap(bmpIn, line, line, paint);
                    opacity3 += 10;
                    if (offset >= ful) {
                        break;
                    }
                }
                for (int offset = fadeCount; offset <= ful; offset += istep3) {
                    paint.setAlpha(opacity3);
                    int edge = ful - offset;
                    if (edge <= 0) {
                        break;
                    }
                    int start = edge - istep3;
                    if (start < 0) {
                        start = 0;
                    }
                    Rect band = new Rect(0, start, width, edge);
                    canvas.drawBitmap(bmpIn, band, band, paint);
                    opacity3 += 2;
                    if (opacity3 > 255) {
                        opacity3 = 255;
                    }
                }
                int opacity4 = 10;
                for (int offset = 0; offset < fadeCount; offset++) {
                    paint.setAlpha(opacity4);
                    int edge = (height - ful2) + offset;
                    if (edge >= height) {
                        break;
                    }
                    Rect line = new Rect(0, edge, width, edge + 1);
                    canvas.drawBitmap(bmpIn, line, line, paint);
                    opacity4 += 10;
                    if (offset >= ful2) {
                        break;
                    }
                }
                for (int offset = fadeCount; offset <= ful2; offset += istep4) {
                    paint.setAlpha(opacity4);
                    int edge = (height - ful2) + offset;
                    if (edge >= height) {
                        break;
                    }
                    int end = edge + istep4;
                    if (end > height) {
                        end = height;
                    }
                    Rect band = new Rect(0, edge, width, end);
                    canvas.drawBitmap(bmpIn, band, band, paint);
                    opacity4 += 2;
                    if (opacity4 > 255) {
                        opacity4 = 255;
                    }
                }
                if (secondProgress != null) {
                    if (secondProgress.cancelled) {
                        break;
                    }
                    secondProgress.increment(1);
                } else if (progressHelper != null) {
                    if (progressHelper.cancelled) {
                        break;
                    }
                    progressHelper.incrementProgress();
                }
            }
        }
        // Destroying the context frees its allocation and blur script too.
        rs.destroy();
        // Checked after the context is destroyed, so the early return does not skip that cleanup.
        if (secondProgress != null && secondProgress.cancelled) {
            return -1;
        }
        // The helper is closed first and then asked whether it was cancelled; the shared dual
        // dialog is not closed here.
        if (progressHelper != null) {
            progressHelper.cancelProgress();
            if (progressHelper.cancelled) {
                return -1;
            }
        }
        // Elapsed time is never negative, so applyBlur reads any value of 0 or more as success.
        return System.currentTimeMillis() - perf;
    }

    /**
     * Decodes a file scaled to fit maxWidth x maxHeight after rotation, keeping the aspect ratio.
     * Returns a mutable ARGB_8888 bitmap, or null when decoding fails twice.
     */
    public static Bitmap loadScaledBitmap(String filePath, int rotate, int maxWidth, int maxHeight) {
        float ratio;
        float ratio2;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opt);
        // For 90 or 270 degrees the stored sides swap once rotated, so ratio and ratio2 hold the
        // width and height the result will have.
        if (rotate == 90 || rotate == 270) {
            ratio = opt.outHeight;
            ratio2 = opt.outWidth;
        } else {
            ratio2 = opt.outHeight;
            ratio = opt.outWidth;
        }
        int tw = (int) ratio;
        int th = (int) ratio2;
        float scale = 1.0f;
        // Only shrinks: the smaller of the two scales keeps both sides inside the limits. A
        // 4000x3000 file with limits 1920x1080 gives scales 0.48 and 0.36, so 0.36 and a target of
        // 1440x1080.
        if (th > maxHeight || tw > maxWidth) {
            float scale1 = maxWidth / ratio;
            float scale2 = maxHeight / ratio2;
            scale = Math.min(scale1, scale2);
            th = (int) (ratio2 * scale);
            tw = (int) (ratio * scale);
        }
        // Subsamples during decoding to save memory: 1/0.36 floors to 2, which decodes about
        // 2000x1500, and scaleBitmap below reaches the exact target. Without shrinking, scale
        // stays 1 and so does the sample size.
        int sampleSize = (int) Math.floor(1.0f / scale);
        if (sampleSize <= 0) {
            sampleSize = 1;
        }
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = sampleSize;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, opt);
        // A failed decode is tried once more with the same options before giving up.
        if (bmp == null) {
            bmp = BitmapFactory.decodeFile(filePath, opt);
            if (bmp == null) {
                return null;
            }
        }
        // Rotation runs after decoding, so the bitmap's sides now line up with tw and th apart
        // from the subsampling.
        if (rotate > 0) {
            Matrix mat = new Matrix();
            mat.postRotate(rotate);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
        }
        // Scales to the exact target only when the decoded, rotated size differs from it.
        if (bmp.getWidth() != tw || bmp.getHeight() != th) {
            bmp = MiniCameraUtils.scaleBitmap(bmp, tw, th, true);
        }
        // The final copy makes the result mutable, so the blur paths can draw on it with a Canvas.
        return bmp.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Raises contrast in place: each colour channel becomes 1.4 * c - 51 and alpha is unchanged.
     * Values near 127.5 stay put and the rest spread out: 200 becomes 229 and 50 becomes 19. The
     * colour filter clamps results to 0 to 255.
     */
    private static void applyContrast(Bitmap bmp) {
        ColorMatrix contrastMatrix = new ColorMatrix(new float[]{1.4f, 0.0f, 0.0f, 0.0f, -50.999996f, 0.0f, 1.4f, 0.0f, 0.0f, -50.999996f, 0.0f, 0.0f, 1.4f, 0.0f, -50.999996f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(contrastMatrix);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        new Canvas(bmp).drawBitmap(bmp, 0.0f, 0.0f, paint);
    }

    /**
     * Pushes each pixel's colour away from its luma by the factor derived below, drawing the
     * bitmap onto itself through the filter.
     */
    private static void applySaturation(Bitmap bmp, int saturation) {
        // Zero saturation leaves the bitmap unchanged.
        if (saturation == 0) {
            return;
        }
        ColorMatrix contrastMatrix = new ColorMatrix(new float[]{1.0f, 0.0f, 0.0f, saturation / 100.0f, 0.0f, 0.0f, 1.0f, 0.0f, saturation / 100.0f, 0.0f, 0.0f, 0.0f, 1.0f, saturation / 100.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        // contrast2 = 1 + saturation / 50 is the saturation factor: 55 gives 2.1 and 15 gives 1.3.
        // The luma weights sum to 1, so each row's coefficients do too. Neutral greys keep their
        // value while colours are pushed away from grey.
        float contrast = (saturation * 2) + 100;
        float contrast2 = contrast / 100.0f;
        float sat = 1.0f - contrast2;
        // With saturation 55, sat is -1.1. Pure red then gives about (2.1 - 0.33) * 255 for red,
        // clamped to 255, and about -84 for green and blue, clamped to 0.
        float lumR = 0.298912f * sat;
        float lumG = 0.58661f * sat;
        float lumB = 0.114478f * sat;
        ColorMatrix contrastMatrix2 = new ColorMatrix(new float[]{lumR + contrast2, lumG, lumB, 0.0f, 0.0f, lumR, lumG + contrast2, lumB, 0.0f, 0.0f, lumR, lumG, lumB + contrast2, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(contrastMatrix2);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        new Canvas(bmp).drawBitmap(bmp, 0.0f, 0.0f, paint);
    }

    // 3x3 sharpening: weighs each pixel against the sum of its neighbours
    private static void smoothPixels(int[] pixels, int w, int h) {
        // The snapshot makes every output read the original neighbours rather than ones already
        // sharpened in this call.
        System.arraycopy(pixels, 0, tempBuffer, 0, w * h);
        int rowStart = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pos = x + rowStart;
                int count;
                int sumR;
                int sumG;
                int sumB;
                // Neighbours outside the image are skipped, and count tracks how many were added:
                // 8 inside, 5 on an edge, 3 in a corner.
                if (y > 0) {
                    int upR;
                    int upG;
                    int upB;
                    int upCount;
                    if (x > 0) {
                        int upLeft = tempBuffer[pos - 1 - w];
                        upR = upLeft >> 16 & 0xff;
                        upG = upLeft >> 8 & 0xff;
                        upB = upLeft & 0xff;
                        upCount = 1;
                    } else {
                        upCount = 0;
                        upR = 0;
                        upG = 0;
                        upB = 0;
                    }
                    count = upCount + 1;
                    int up = tempBuffer[pos - w];
                    sumR = upR + (up >> 16 & 0xff);
                    sumG = upG + (up >> 8 & 0xff);
                    sumB = upB + (up & 0xff);
                    if (x < w - 1) {
                        count++;
                        int upRight = tempBuffer[pos + 1 - w];
                        sumR += upRight >> 16 & 0xff;
                        sumG += upRight >> 8 & 0xff;
                        sumB += upRight & 0xff;
                    }
                } else {
                    count = 0;
                    sumR = 0;
                    sumG = 0;
                    sumB = 0;
                }
                if (x > 0) {
                    count++;
                    int left = tempBuffer[pos - 1];
                    sumR += left >> 16 & 0xff;
                    sumG += left >> 8 & 0xff;
                    sumB += left & 0xff;
                }
                int lastX = w - 1;
                if (x < lastX) {
                    count++;
                    int right = tempBuffer[pos + 1];
                    sumR += right >> 16 & 0xff;
                    sumG += right >> 8 & 0xff;
                    sumB += right & 0xff;
                }
                if (y < h - 1) {
                    if (x > 0) {
                        count++;
                        int downLeft = tempBuffer[pos - 1 + w];
                        sumR += downLeft >> 16 & 0xff;
                        sumG += downLeft >> 8 & 0xff;
                        sumB += downLeft & 0xff;
                    }
                    count++;
                    int down = tempBuffer[pos + w];
                    sumR += down >> 16 & 0xff;
                    sumG += down >> 8 & 0xff;
                    sumB += down & 0xff;
                    if (x < lastX) {
                        count++;
                        int downRight = tempBuffer[pos + 1 + w];
                        sumR += downRight >> 16 & 0xff;
                        sumG += downRight >> 8 & 0xff;
                        sumB += downRight & 0xff;
                    }
                }
                int center = tempBuffer[pos];
                // weight = 10 * count + 20 offsets the -5 per neighbour, and dividing by
                // 5 * count + 20 keeps a flat area's value: with eight neighbours
                // (100c - 40c) / 60 = c, and border pixels with fewer neighbours keep theirs too.
                int weight = count * 10 + 20;
                int divisor = count * 5 + 20;
                // A bright 200 among eight 100s gives (800 * -5 + 200 * 100) / 60 = 266, clamped
                // to 255; a dark 100 among eight 200s gives (-8000 + 10000) / 60 = 33, so local
                // differences grow.
                int r = (sumR * -5 + (center >> 16 & 0xff) * weight) / divisor;
                int g = (sumG * -5 + (center >> 8 & 0xff) * weight) / divisor;
                int b = (sumB * -5 + (center & 0xff) * weight) / divisor;
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }
                // Alpha is forced to opaque and the channels are repacked in ARGB order.
                pixels[pos] = b | (r << 16 | 0xff000000 | g << 8);
            }
            rowStart += w;
        }
    }

    /**
     * Reads only the header and returns {width, height} as stored in the file, before any
     * rotation.
     */
    public static int[] readImageSize(String filePath) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opt);
        return new int[]{opt.outWidth, opt.outHeight};
    }

    /**
     * Returns true unless the chosen path reports cancellation with -1; in compare mode it returns
     * true regardless.
     */
    public static boolean applyBlur(final Bitmap preBitmap, final Rect preInnerRect, final boolean prePortrait, final int preSaturation, final DualProgressDialog secondProgress, final boolean useCpu) {
        if (compareMode) {
            Bitmap bmpOld = preBitmap.copy(Bitmap.Config.ARGB_8888, true);
            final long duration1 = blurRenderScript(preBitmap, preInnerRect, prePortrait, preSaturation, secondProgress);
            // Draws the untouched input over the RenderScript result so the CPU path starts from
            // the same pixels; preBitmap ends up holding the CPU result.
            new Canvas(preBitmap).drawBitmap(bmpOld, 0.0f, 0.0f, (Paint) null);
            final long duration2 = blurCpu(preBitmap, preInnerRect, prePortrait, preSaturation, secondProgress);
            // The dialog is shown through mainHandler, reading the timings as final locals: new is
            // the RenderScript time and old the CPU time.
            MiniCameraUtils.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    new AlertDialog.Builder(MiniCameraUtils.appContext).setMessage(("new = " + duration1) + "\nold = " + duration2).setPositiveButton("ok", null).show();
                }
            });
            return true;
        }
        // Exactly one path runs. With useCpu true, duration3 holds the CPU time and is passed
        // through; otherwise duration3 stays -1 and is not read.
        long duration3 = useCpu ? blurCpu(preBitmap, preInnerRect, prePortrait, preSaturation, secondProgress) : -1L;
        long duration4 = !useCpu ? blurRenderScript(preBitmap, preInnerRect, prePortrait, preSaturation, secondProgress) : duration3;
        return duration4 >= 0;
    }

    /**
     * Lets the saved speed setting choose the path, so once a RenderScript failure has turned
     * normalSpeed on, these calls use blurCpu.
     */
    public static boolean applyBlurDefault(Bitmap preBitmap, Rect preInnerRect, boolean prePortrait, boolean preHighQuality) {
        return applyBlur(preBitmap, preInnerRect, prePortrait, preHighQuality ? highStrength : lowStrength, null, CameraPanel.normalSpeed);
    }

    /**
     * Passes no rectangle, so the chosen path uses its default middle strip.
     */
    public static boolean applyBlurFullFrame(Bitmap preBitmap, boolean prePortrait, boolean preHighQuality, boolean useCpu) {
        return applyBlur(preBitmap, null, prePortrait, preHighQuality ? highStrength : lowStrength, null, useCpu);
    }

    /**
     * CPU path: after the same preprocessing, it repeatedly box-blurs regions on both sides of the
     * band. Each pass stops a step farther from the band, so pixels near the outer borders are
     * blurred many times and those near the band only a few times.
     */
    private static long blurCpu(Bitmap preBitmap, Rect preInnerRect, boolean prePortrait, int preSaturation, DualProgressDialog secondProgress) {
        int w = preBitmap.getWidth();
        int h = preBitmap.getHeight();
        int len = w * h;
        try {
            if (pixelBuffer == null || pixelBuffer.length != len) {
                pixelBuffer = new int[len];
            }
            if (tempBuffer == null || tempBuffer.length != len) {
                tempBuffer = new int[len];
            }
        } catch (OutOfMemoryError e) {
            throw e;
        }
        // More passes for larger frames: 14 up to 240 pixels along the blur axis, then 16, 18, 20
        // and 22 above 240, 480, 720 and 960. A 1080-wide portrait frame gets 22.
        int baseSize = prePortrait ? w : h;
        int passCount = 14;
        if (baseSize > 240) {
            passCount = 16;
            if (baseSize > 480) {
                passCount = 18;
                if (baseSize > 720) {
                    passCount = 20;
                    if (baseSize > 960) {
                        passCount = 22;
                    }
                }
            }
        }
        long perf = System.currentTimeMillis();
        Canvas canvas = new Canvas(preBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
        applyContrast(preBitmap);
        applySaturation(preBitmap, preSaturation);
        // Working copy: smoothPixels sharpens it in place and every boxBlurRegion call reads and
        // writes it, so preBitmap sees the result only at setPixels.
        preBitmap.getPixels(pixelBuffer, 0, w, 0, 0, w, h);
        smoothPixels(pixelBuffer, w, h);
        ProgressDialogHelper progressHelper = null;
        if (secondProgress != null) {
            secondProgress.setSecondMax(passCount);
            secondProgress.setProgress(1, 0);
            secondProgress.secondPrefix = "";
            secondProgress.secondPercentMode = true;
            secondProgress.secondSuffix = "%";
        } else {
            progressHelper = new ProgressDialogHelper(passCount, "", "%");
        }
        // Same default middle strip as the RenderScript path.
        Rect innerRect = preInnerRect != null ? preInnerRect : new Rect(0, (h / 2) - (h / 30), w, (h / 2) + (h / 30));
        // Portrait example: w 1080, band from 400 to 680 and 22 passes give a step of 400/22 = 18.
        // Pass 0 blurs columns 0 to 400 and pass 21 columns 0 to 22, so column 10 is blurred in
        // all 22 passes and column 390 only in the first.
        if (prePortrait) {
            int in_left = innerRect.left;
            int in_wid = in_left / passCount;
            int in_rightMargin = w - innerRect.right;
            int in_right = in_rightMargin / passCount;
            int istep = Math.min(in_wid, in_right);
            int istep2 = Math.min(istep, in_right);
            for (int pass = 0; pass < passCount; pass++) {
                boxBlurRegion(pixelBuffer, w, h, 0, 0, in_left - (istep * pass), h);
                boxBlurRegion(pixelBuffer, w, h, (w - in_rightMargin) + (istep2 * pass), 0, w, h);
                if (secondProgress != null) {
                    if (secondProgress.cancelled) {
                        break;
                    }
                    secondProgress.increment(1);
                } else if (progressHelper != null) {
                    if (progressHelper.cancelled) {
                        break;
                    }
                    progressHelper.incrementProgress();
                }
            }
        } else {
            // Landscape uses the same scheme with full-width row regions above innerRect.top and
            // below innerRect.bottom.
            int in_top = innerRect.top;
            int in_hig = in_top / passCount;
            int in_bottomMargin = h - innerRect.bottom;
            int in_bottom = in_bottomMargin / passCount;
            int istep3 = Math.min(in_hig, in_bottom);
            int istep4 = Math.min(istep3, in_bottom);
            for (int pass = 0; pass < passCount; pass++) {
                boxBlurRegion(pixelBuffer, w, h, 0, 0, w, in_top - (istep3 * pass));
                boxBlurRegion(pixelBuffer, w, h, 0, (istep4 * pass) + (h - in_bottomMargin), w, h);
                if (secondProgress != null) {
                    if (secondProgress.cancelled) {
                        break;
                    }
                    secondProgress.increment(1);
                } else if (progressHelper != null) {
                    if (progressHelper.cancelled) {
                        break;
                    }
                    progressHelper.incrementProgress();
                }
            }
        }
        // Written back even when cancelled, so a cancelled run leaves partly blurred pixels in
        // preBitmap.
        preBitmap.setPixels(pixelBuffer, 0, w, 0, 0, w, h);
        if (secondProgress != null && secondProgress.cancelled) {
            return -1L;
        }
        if (progressHelper != null) {
            progressHelper.cancelProgress();
            if (progressHelper.cancelled) {
                return -1L;
            }
        }
        return System.currentTimeMillis() - perf;
    }

    /**
     * Blurs the region from columns preL to preR and rows preT to preB, end values excluded, in
     * orgPix, using a snapshot of that span in tempBuffer. Pixels on the image's outer border are
     * averaged with whichever of their five inward neighbours exist; the rest get a plain 3x3
     * mean. tempBuffer must be the same length as orgPix.
     */
    private static final void boxBlurRegion(int[] orgPix, int w, int h, int preL, int preT, int preR, int preB) {
        // Copies from one row above and one column left of the region through one row below and
        // one column right, as one contiguous span clamped to the array. With w 100 and region
        // 0..40 x 0..50, the start of -101 becomes 0 and 5141 entries are copied.
        int copyStart = (preT - 1) * w + (preL - 1);
        if (copyStart < 0) {
            copyStart = 0;
        }
        int copyLen = (preB + 1) * w + (preR + 1) - copyStart;
        // The count is cut to what fits between copyStart and the end of tempBuffer, so a region
        // touching the last row stays in bounds.
        int copyCount = copyLen > tempBuffer.length - copyStart ? tempBuffer.length - copyStart : copyLen;
        System.arraycopy(orgPix, copyStart, tempBuffer, copyStart, copyCount);
        int lentemp = tempBuffer.length;
        // left edge column
        if (preL <= 0) {
            // Walks down column 0 from preT to preB, averaging each pixel with whichever of the
            // pixels above, above-right, right, below and below-right lie inside the array.
            int pos = w * preT;
            int y = preT;
            while (y < preB) {
                int sum = tempBuffer[pos];
                // Channels stay masked in place rather than shifted, so neighbours can be summed
                // directly. Six red terms reach at most 6 * 0xff0000, well inside an int, and
                // shifting the sum down by 16 before dividing gives the mean.
                int r = sum & 0xff0000;
                int g = sum & 0xff00;
                int b = sum & 0xff;
                int up = pos - w;
                int num;
                if (up >= 0) {
                    int neighbor = tempBuffer[up];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num = 2;
                } else {
                    num = 1;
                }
                if (++up >= 0) {
                    int neighbor = tempBuffer[up];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num++;
                }
                int right = pos + 1;
                if (right < lentemp) {
                    int neighbor = tempBuffer[right];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num++;
                }
                int down = pos + w;
                if (down < lentemp) {
                    int neighbor = tempBuffer[down];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num++;
                }
                int downRight = down + 1;
                if (downRight < lentemp) {
                    int neighbor = tempBuffer[downRight];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num++;
                }
                // Each channel's sum is shifted down, divided by num and shifted back; alpha is
                // set to opaque.
                orgPix[pos] = (r >> 16) / num << 16 | 0xff000000 | (g >> 8) / num << 8 | b / num;
                y++;
                pos = down;
            }
        }
        // top edge row
        if (preT <= 0) {
            // Top row from preL to preR, averaging with the left, right, below, below-left and
            // below-right pixels that lie inside the array.
            int x = preL;
            int pos = x;
            while (x < preR) {
                int sum = tempBuffer[pos];
                int r = sum & 0xff0000;
                int g = sum & 0xff00;
                int b = sum & 0xff;
                int left = pos - 1;
                int num;
                if (left >= 0) {
                    int neighbor = tempBuffer[left];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num = 2;
                } else {
                    num = 1;
                }
                int right = pos + 1;
                if (right < lentemp) {
                    int neighbor = tempBuffer[right];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num++;
                }
                int down = pos + w;
                if (down < lentemp) {
                    int neighbor = tempBuffer[down];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num++;
                }
                int downLeft = down - 1;
                if (downLeft < lentemp) {
                    int neighbor = tempBuffer[downLeft];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num++;
                }
                if (++down < lentemp) {
                    int neighbor = tempBuffer[down];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num++;
                }
                orgPix[pos] = (r >> 16) / num << 16 | 0xff000000 | (g >> 8) / num << 8 | b / num;
                x++;
                pos = right;
            }
        }
        // right edge column
        int lastCol = w - 1;
        // Runs only when the region reaches the last column, walking down it from preT.
        if (preR >= lastCol) {
            int pos = w * preT + w - 1;
            for (int y = preT; y < preB; y++) {
                if (pos >= 0 && pos < tempBuffer.length) {
                    int sum = tempBuffer[pos];
                    int r = sum & 0xff0000;
                    int g = sum & 0xff00;
                    int b = sum & 0xff;
                    int up = pos - w;
                    int num;
                    if (up >= 0) {
                        int neighbor = tempBuffer[up];
                        r += neighbor & 0xff0000;
                        g += neighbor & 0xff00;
                        b += neighbor & 0xff;
                        num = 2;
                    } else {
                        num = 1;
                    }
                    if (--up >= 0) {
                        int neighbor = tempBuffer[up];
                        r += neighbor & 0xff0000;
                        g += neighbor & 0xff00;
                        b += neighbor & 0xff;
                        num++;
                    }
                    int left = pos - 1;
                    if (left >= 0) {
                        int neighbor = tempBuffer[left];
                        r += neighbor & 0xff0000;
                        g += neighbor & 0xff00;
                        b += neighbor & 0xff;
                        num++;
                    }
                    int down = pos + w;
                    if (down < lentemp) {
                        int neighbor = tempBuffer[down];
                        r += neighbor & 0xff0000;
                        g += neighbor & 0xff00;
                        b += neighbor & 0xff;
                        num++;
                    }
                    int downLeft = down - 1;
                    if (downLeft < lentemp) {
                        int neighbor = tempBuffer[downLeft];
                        r += neighbor & 0xff0000;
                        g += neighbor & 0xff00;
                        b += neighbor & 0xff;
                        num++;
                    }
                    orgPix[pos] = (r >> 16) / num << 16 | 0xff000000 | (g >> 8) / num << 8 | b / num;
                    pos = down;
                }
            }
        }
        // bottom edge row
        int lastRow = h - 1;
        if (preB >= lastRow) {
            // Bottom row, always row h - 1, from preL to preR, averaging with the left, right,
            // above, above-left and above-right pixels.
            int pos = w * lastRow + preL;
            int x = preL;
            while (x < preR) {
                int sum = tempBuffer[pos];
                int r = sum & 0xff0000;
                int g = sum & 0xff00;
                int b = sum & 0xff;
                int left = pos - 1;
                int num;
                if (left >= 0) {
                    int neighbor = tempBuffer[left];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num = 2;
                } else {
                    num = 1;
                }
                int right = pos + 1;
                if (right < lentemp) {
                    int neighbor = tempBuffer[right];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num++;
                }
                int up = pos - w;
                if (up >= 0) {
                    int neighbor = tempBuffer[up];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num++;
                }
                int upLeft = up - 1;
                if (upLeft >= 0) {
                    int neighbor = tempBuffer[upLeft];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num++;
                }
                if (++up >= 0) {
                    int neighbor = tempBuffer[up];
                    r += neighbor & 0xff0000;
                    g += neighbor & 0xff00;
                    b += neighbor & 0xff;
                    num++;
                }
                orgPix[pos] = (r >> 16) / num << 16 | 0xff000000 | (g >> 8) / num << 8 | b / num;
                x++;
                pos = right;
            }
        }
        // Interior bounds skip the outer ring handled above and stop before the last row and
        // column. Every 3x3 read below therefore has a neighbour on all sides and stays inside the
        // array.
        if (preL <= 0) {
            preL = 1;
        }
        if (preT <= 0) {
            preT = 1;
        }
        if (preR < lastCol) {
            lastCol = preR;
        }
        if (preB < lastRow) {
            lastRow = preB;
        }
        // interior: 3x3 box average with running column sums
        if (preL <= lastCol) {
            if (preT > lastRow) {
                return;
            }
            // startPos is the index where the current row begins; rows run from preT up to, but
            // not including, lastRow.
            int startPos = w * preT;
            for (; preT < lastRow; preT++) {
                int pos1m = startPos + preL;
                int upPos = pos1m - w;
                int upPix = tempBuffer[upPos];
                int midPix = tempBuffer[pos1m];
                int downPos = pos1m + w;
                int downPix = tempBuffer[downPos];
                // Column sums for the current column (sum1) and the one to its left (sumM) seed a
                // sliding window along the row.
                int sum1r = (upPix & 0xff0000) + (midPix & 0xff0000) + (downPix & 0xff0000);
                int sum1g = (upPix & 0xff00) + (midPix & 0xff00) + (downPix & 0xff00);
                int sum1b = (upPix & 0xff) + (midPix & 0xff) + (downPix & 0xff);
                int upLeftPix = tempBuffer[upPos - 1];
                int leftPix = tempBuffer[pos1m - 1];
                int downLeftPix = tempBuffer[downPos - 1];
                int sumMr = (upLeftPix & 0xff0000) + (leftPix & 0xff0000) + (downLeftPix & 0xff0000);
                int sumMg = (upLeftPix & 0xff00) + (leftPix & 0xff00) + (downLeftPix & 0xff00);
                int sumMb = (upLeftPix & 0xff) + (leftPix & 0xff) + (downLeftPix & 0xff);
                // For each x, only the column to the right (sum3) is read; the three column sums
                // give the 9-pixel total, and the window then slides one column right. A flat area
                // of 100 gives 900 / 9 = 100.
                for (int x = preL; x < lastCol; x++) {
                    int pos1p = startPos + x;
                    int upRightPix = tempBuffer[pos1p - w + 1];
                    int rightPix = tempBuffer[pos1p + 1];
                    int downRightPix = tempBuffer[pos1p + w + 1];
                    int sum3r = (upRightPix & 0xff0000) + (rightPix & 0xff0000) + (downRightPix & 0xff0000);
                    int sum3g = (upRightPix & 0xff00) + (rightPix & 0xff00) + (downRightPix & 0xff00);
                    int sum3b = (downRightPix & 0xff) + ((upRightPix & 0xff) + (rightPix & 0xff));
                    // Nine masked red terms reach at most 9 * 0xff0000, still below the int limit,
                    // so adding before shifting keeps the sum exact.
                    int r = (sumMr + sum1r + sum3r >> 16) / 9;
                    int g = (sumMg + sum1g + sum3g >> 8) / 9;
                    orgPix[pos1p] = (sumMb + sum1b + sum3b) / 9 | (r << 16 | 0xff000000 | g << 8);
                    sumMb = sum1b;
                    sumMr = sum1r;
                    sumMg = sum1g;
                    sum1r = sum3r;
                    sum1g = sum3g;
                    sum1b = sum3b;
                }
                startPos += w;
            }
        }
    }
}
