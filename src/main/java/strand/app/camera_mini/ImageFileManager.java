/*
 * Writes a Bitmap to a path and registers it in the MediaStore, and removes images, videos or
 * directory trees. saveBitmap rejects names with reserved characters, deletes any existing image
 * at the path, creates parent directories, encodes JPEG or PNG by extension, then inserts a
 * MediaStore row for .png and .jpg files. With a Context, the delete helpers remove the matching
 * MediaStore row through the ContentResolver. Without one, they fall back to File.delete.
 */
package strand.app.camera_mini;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageFileManager {
    private final int successCode = 1;
    private final int errorCode = -1;
    private final int invalidNameCode = -2;
    int lastResult = 0;

    public ImageFileManager() { }

    /**
     * Returns -2 for a rejected name and -1 when the file can't be opened. Otherwise it returns 1,
     * including when no MediaStore row is added. filepath must contain '/', or substring(0, -1)
     * throws. Example: "/x/pics/a.jpg" gives dir "/x/pics", name "a.jpg", ext ".jpg", with the dot
     * kept.
     */
    static int saveBitmap(Bitmap bitmap, String filepath, Context context) {
        String dir = filepath.substring(0, filepath.lastIndexOf("/"));
        String name = filepath.substring(filepath.lastIndexOf("/") + 1);
        String ext = "";

        if (name.lastIndexOf(".") >= 0) {
            ext = name.substring(name.lastIndexOf("."));
        }

        if (!isValidFileName(name)) {
            int rc = -2;
            return rc;
        }
        // With a context, deleteImage removes only a file that has a MediaStore row. An unindexed
        // file stays and is truncated by the FileOutputStream below.
        if (new File(filepath).exists()) {
            deleteImage(filepath, context);
        }
        new File(dir).mkdirs();

        FileOutputStream fos = null;
        try {
            File out = new File(filepath);
            fos = new FileOutputStream(out);
            // Only an exact lower-case ".jpg" selects JPEG. ".JPG", ".jpeg" and names with no
            // extension are written as PNG, which ignores the quality value.
            if (ext.equals(".jpg")) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        } catch (FileNotFoundException e) {
            if (fos != null) {
                try { fos.flush(); } catch (IOException ignored) { }
            }
            if (fos != null) {
                try { fos.close(); } catch (IOException ignored) { }
            }
            return -1;
        } finally {
            if (fos != null) {
                try { fos.flush(); } catch (IOException ignored) { }
            }
            if (fos != null) {
                try { fos.close(); } catch (IOException ignored) { }
            }
        }

        if (context != null) {
            String mimeType = null;
            if (ext.endsWith(".png")) {
                mimeType = "image/png";
            }
            if (ext.endsWith(".jpg")) {
                mimeType = "image/jpeg";
            }
            if (mimeType == null) return 1;

            ContentValues values = new ContentValues(7);
            values.put("title", name);
            values.put("_display_name", name);
            values.put("datetaken", System.currentTimeMillis());
            values.put("mime_type", mimeType);
            // _data is the column deleteImage matches against, so a later save to this path finds
            // and replaces this row.
            values.put("_data", filepath);
            context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return 1;
    }

    /**
     * The character class rejects any name containing \ / : * ? " < > or |. Every other name
     * passes.
     */
    public static boolean isValidFileName(String name) {
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                "^.*[\\\\|/|:|\\*|?|\"|<|>|\\|].*$");
        return !p.matcher(name).matches();
    }

    /**
     * With a context, finds the first image row whose _data equals filepath and deletes it by its
     * id URI, returning false when none matches. Without one, returns File.delete's result.
     */
    public static boolean deleteImage(String filepath, Context context) {
        if (context == null) {
            return new File(filepath).delete();
        }
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"_id"}, "_data = ?", new String[]{filepath}, null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                Uri uri = ContentUris.appendId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(), id).build();
                cr.delete(uri, null, null);
            } else {
                return false;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return true;
    }

    /**
     * Same lookup and delete as deleteImage, against the video table.
     */
    public static boolean deleteVideo(String filepath, Context context) {
        if (context == null) {
            return new File(filepath).delete();
        }
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"_id"}, "_data = ?", new String[]{filepath}, null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                Uri uri = ContentUris.appendId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon(), id).build();
                cr.delete(uri, null, null);
            } else {
                return false;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return true;
    }

    /**
     * Deletes children depth-first before the directory itself. Nested results are ignored, so the
     * return value reports only whether path itself was removed, and a missing path counts as
     * success.
     */
    public final boolean deleteRecursively(String path) {
        File dir = new File(path);
        if (!dir.exists()) return true;

        String[] files = dir.list();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (new File(path + "/" + files[i]).isDirectory()) {
                    deleteRecursively(path + "/" + files[i]);
                } else {
                    new File(path + "/" + files[i]).delete();
                }
            }
        }
        return dir.delete();
    }
}
