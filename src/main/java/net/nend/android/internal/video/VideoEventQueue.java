/*
 * Reads queued video events back from a storage directory, where each file holds one JSON event,
 * and converts millisecond values to whole seconds.
 */
package net.nend.android.internal.video;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.nend.android.internal.utilities.FileStore;
import net.nend.android.internal.utilities.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoEventQueue extends FileStore {

    /**
     * change value of milliseconds to seconds.
     *
     * @param ms value of milli seconds
     * @return value of seconds
     */
    public static int toSeconds(final int ms) {
        // Rounds to the nearest second: 1499 ms gives 1, 1500 ms gives 2.
        return Math.round(ms / 1000f);
    }

    public static ArrayList<JSONObject> loadQueuedEvents(Context context) {
        ArrayList<JSONObject> events;
        // directory holding the queued events
        File dir = getDirectory(context, ".nend_sdk_queue_video_event");
        events = new ArrayList<>();
        // A missing directory yields an empty list.
        if (dir.isDirectory()) {
            // Events follow the order listFiles returns.
            for (File file : dir.listFiles()) {
                try {
                    String eventJson = readFile(file);
                    JSONObject event = new JSONObject(eventJson);
                    events.add(event);
                } catch (JSONException e) {
                    // A file that fails to parse as JSON is logged and skipped, so one bad file
                    // does not stop the rest from loading.
                    Logger.log(Log.ERROR, "Failed to query queued video event.", e);
                }
            }
        }

        return events;
    }
}
