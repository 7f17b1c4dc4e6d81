/*
 * Robolectric unit tests for SDK value types and helpers. Parcelable ad models and a timer go
 * through a Parcel and are read back, CachedAd validity is checked against files on disk, and
 * BitmapCache, NendException, VideoEventQueue and the WebView bridges are each driven directly.
 * Parcels are filled by hand in the order the creators read them: cachedAdParcel supplies the
 * shared leading fields, and each test appends the rest before rewinding.
 */
package net.nend.android.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.nend.android.internal.ad.CachedAd;
import net.nend.android.internal.ad.model.AdInfo;
import net.nend.android.internal.ad.model.ErrorDetail;
import net.nend.android.internal.cache.BitmapCache;
import net.nend.android.internal.error.NendException;
import net.nend.android.internal.ui.bridge.AdActionBridge;
import net.nend.android.internal.ui.bridge.VideoRectBridge;
import net.nend.android.internal.ui.bridge.WebViewEvent;
import net.nend.android.internal.util.ErrorCode;
import net.nend.android.internal.video.ElapsedTimer;
import net.nend.android.internal.video.VideoEventQueue;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /** A parcel holding CachedAd's fields, ready to read. */
    private static Parcel cachedAdParcel(String iconPath) {
        // Leaves the position at the end without rewinding, so callers can append subclass fields
        // and then call setDataPosition(0).
        Parcel parcel = Parcel.obtain();
        parcel.writeString("name");
        parcel.writeString("description");
        parcel.writeInt(320);
        parcel.writeString("click");
        parcel.writeInt(50);
        parcel.writeString(iconPath);
        parcel.writeString(null);
        parcel.writeLong(System.currentTimeMillis());
        return parcel;
    }

    private static <T extends Parcelable> T again(T value, Parcelable.Creator<T> creator) {
        // Uses a fresh parcel and rewinds to 0 before reading, since createFromParcel reads from
        // the current position.
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void adsAndTimersComeBackEqualThroughAParcel() {
        Parcel parcel = cachedAdParcel("/icon.png");
        parcel.writeInt(7);
        parcel.writeString("title");
        parcel.writeString("body");
        parcel.writeString("image");
        parcel.writeString("link");
        parcel.writeFloat(1.5f);
        parcel.writeInt(90);
        parcel.writeString("tracking");
        parcel.setDataPosition(0);
        // The 50 written second in the shared part comes back as height, and the shared "click"
        // string later comes back as ErrorDetail's clickUrl.
        AdInfo info = AdInfo.CREATOR.createFromParcel(parcel);
        AdInfo infoAgain = again(info, AdInfo.CREATOR);
        assertEquals("name", infoAgain.adName);
        assertEquals("/icon.png", infoAgain.iconPath);
        assertEquals(50, infoAgain.height);
        assertEquals(7, infoAgain.id);
        assertEquals("link", infoAgain.linkUrl);
        assertEquals(1.5f, infoAgain.ratio, 0);
        assertEquals("tracking", infoAgain.trackingUrl);

        // A null icon path here checks that the null string slot also reads back.
        parcel = cachedAdParcel(null);
        parcel.writeStringArray(new String[]{"a", "b"});
        parcel.writeInt(2);
        parcel.writeString("detail");
        parcel.writeString("second");
        parcel.writeInt(404);
        parcel.writeString("label");
        parcel.setDataPosition(0);
        ErrorDetail detail = again(ErrorDetail.CREATOR.createFromParcel(parcel), ErrorDetail.CREATOR);
        assertArrayEquals(new String[]{"a", "b"}, detail.tags);
        assertEquals(2, detail.version);
        assertEquals("second", detail.description2);
        assertEquals(404, detail.code);
        assertEquals("label", detail.label);
        assertEquals("click", detail.clickUrl);

        CachedAd cached = new CachedAd();
        cached.bannerPath = "/banner.png";
        // A CachedAd with only bannerPath set still comes back with that path.
        assertEquals("/banner.png", again(cached, CachedAd.CREATOR).bannerPath);

        ElapsedTimer timer = new ElapsedTimer();
        timer.startTime = 1000;
        timer.elapsedTime = 250;
        // Both the start and the elapsed times survive the trip.
        ElapsedTimer timerAgain = again(timer, ElapsedTimer.CREATOR);
        assertEquals(1000, timerAgain.startTime);
        assertEquals(250, timerAgain.elapsedTime);
    }

    @Test
    public void cachedAdIsInvalidOnlyWhenASetImageIsGone() throws Exception {
        CachedAd ad = new CachedAd();
        // With no image path set the ad counts as valid; a path to an existing file keeps it
        // valid, and deleting that file makes it invalid.
        assertTrue(ad.isValid());
        File icon = File.createTempFile("icon", ".png");
        ad.iconPath = icon.getPath();
        assertTrue(ad.isValid());
        icon.delete();
        assertFalse(ad.isValid());
    }

    @Test
    public void bitmapCacheDropsRecycledBitmapsAndKeepsALiveOne() {
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        BitmapCache.putBitmap("key", first);
        assertSame(first, BitmapCache.getBitmap("key"));
        first.recycle();
        // A recycled bitmap reads back as null instead of being returned.
        assertNull(BitmapCache.getBitmap("key"));
        Bitmap second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        BitmapCache.putBitmap("key", second);
        // A second put under a key whose bitmap is still live keeps the earlier bitmap, as the
        // final assertSame shows.
        BitmapCache.putBitmap("key", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertSame(second, BitmapCache.getBitmap("key"));
    }

    @Test
    public void nendExceptionCarriesItsErrorCodesMessage() {
        assertEquals(ErrorCode.ERR_HTTP_REQUEST.getMessage(), new NendException(ErrorCode.ERR_HTTP_REQUEST).getMessage());
        // The optional argument is passed to the error code's getMessage, so both constructors
        // match that method's output.
        assertEquals(ErrorCode.ERR_HTTP_REQUEST.getMessage("more"), new NendException(ErrorCode.ERR_HTTP_REQUEST, "more").getMessage());
    }

    @Test
    public void videoEventQueueReadsItsJsonFilesSkipsABadOneAndRoundsSeconds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Before the queue directory exists, the result is an empty list, not an error.
        assertTrue(VideoEventQueue.loadQueuedEvents(context).isEmpty());
        File queue = new File(context.getFilesDir(), ".nend_sdk_queue_video_event");
        queue.mkdirs();
        Files.write(new File(queue, "1").toPath(), "{\"event\":\"play\"}".getBytes(StandardCharsets.UTF_8));
        // The non-JSON file is skipped without failing the whole load.
        Files.write(new File(queue, "2").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        ArrayList<JSONObject> events = VideoEventQueue.loadQueuedEvents(context);
        assertEquals(1, events.size());
        assertEquals("play", events.get(0).getString("event"));
        // toSeconds rounds milliseconds half up: 1499 gives 1 and 1500 gives 2.
        assertEquals(1, VideoEventQueue.toSeconds(1499));
        assertEquals(2, VideoEventQueue.toSeconds(1500));
    }

    @Test
    public void bridgesQueueTheirEvents() {
        LinkedBlockingQueue<WebViewEvent> queue = new LinkedBlockingQueue<>();
        // Events come out in call order; the close and information events are shared constants,
        // while the click and rect events carry their bridge's URL.
        AdActionBridge actions = new AdActionBridge(queue, "http://ads.test/click");
        actions.onClickAd();
        actions.onClickClose();
        actions.onClickInformation();
        new VideoRectBridge(queue, "http://ads.test/video").setVideoRect("0,0,10,10");
        WebViewEvent click = queue.poll();
        assertEquals(WebViewEvent.Type.CLICK_AD, click.type);
        assertEquals("http://ads.test/click", click.url);
        assertSame(WebViewEvent.CLICK_CLOSE, queue.poll());
        assertSame(WebViewEvent.CLICK_INFORMATION, queue.poll());
        WebViewEvent rect = queue.poll();
        assertEquals(WebViewEvent.Type.SET_VIDEO_RECT, rect.type);
        assertEquals("http://ads.test/video", rect.url);
        assertEquals("0,0,10,10", rect.rect);
    }
}
