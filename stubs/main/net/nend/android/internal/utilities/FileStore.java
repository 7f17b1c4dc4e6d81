// Stand-in for the ad SDK's file store: folders under the app's files and their text files.
package net.nend.android.internal.utilities;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileStore {

    public static File getDirectory(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /** The file's text, or "" when it can't be read. */
    public static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.log(android.util.Log.ERROR, "Failed to read " + file, e);
            return "";
        }
    }
}
