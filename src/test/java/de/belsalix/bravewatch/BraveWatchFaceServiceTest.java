/*
 * Drives the two watch faces under Robolectric the way a watch would, and checks each frame
 * through a screen that records its draw calls. Most tests set the default zone and the shadow
 * clock, create an engine on the recording screen and make it visible, which draws the first
 * frame. They then advance the main looper or call the engine's callbacks, and compare the last
 * frame's entries. The entries are in draw order, so the expected lists also fix the order of
 * drawing.
 */
package de.belsalix.bravewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;

import de.belsalix.bravewatch.watch.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Native graphics give bitmaps real pixels, so drawBitmap can sample a centre colour.
 * Instrumenting the app's package lets Robolectric's clock, set in start, reach the faces' calls
 * for the current time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "de.belsalix.bravewatch")
public class BraveWatchFaceServiceTest {

    /**
     * The recorded entry for the interactive background: a 280x280 bitmap with this centre colour.
     * GRAY_PICTURE is the ambient one.
     */
    private static final String PICTURE = "picture 280x280 ff9c2a12";
    private static final String GRAY_PICTURE = "picture 280x280 ff505050";

    /** A screen that counts its frames and records what the last one drew. */
    private static class RecordingScreen extends Screen {
        /**
         * Holds the last frame's entries only, since each lockCanvas clears the list. A text entry
         * reads "text colour", with the ARGB colour in hex and " aa" added when anti-alias is on.
         */
        final List<String> drawn = new ArrayList<>();
        /**
         * Counts lockCanvas calls, which is how the tests count frames.
         */
        int frames;

        RecordingScreen() {
            super(320, 280);
        }

        @Override
        public Canvas lockCanvas() {
            frames++;
            drawn.clear();
            // The canvas still draws into the shared bitmap after recording, so the pixels stay as
            // the face drew them.
            return new Canvas(bitmap) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    // Only this drawText overload is recorded. For example, a white anti-aliased
                    // "34" gives "34 ffffffff aa".
                    drawn.add(text + " " + Integer.toHexString(paint.getColor()) + (paint.isAntiAlias() ? " aa" : ""));
                    super.drawText(text, x, y, paint);
                }

                @Override
                public void drawBitmap(Bitmap picture, float left, float top, Paint paint) {
                    // Samples the centre pixel, so pictures can be told apart by colour without
                    // comparing whole bitmaps.
                    int centre = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
                    drawn.add("picture " + picture.getWidth() + "x" + picture.getHeight() + " " + Integer.toHexString(centre));
                    super.drawBitmap(picture, left, top, paint);
                }
            };
        }
    }

    private final RecordingScreen screen = new RecordingScreen();
    /**
     * Set by start; the tests call its callbacks directly.
     */
    private CanvasWatchFaceService.Engine engine;

    /** Does the watch's part: sets the device's zone and the clock, creates the face and shows it. */
    private void start(Class<? extends BraveWatchFaceService> face, String zone, String utc) {
        // Zone and clock are set before the service and engine exist, so the first frame drawn on
        // becoming visible already uses them.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        SystemClock.setCurrentTimeMillis(Instant.parse(utc).toEpochMilli());
        // setupService creates the service and runs its onCreate before the engine is made.
        engine = Robolectric.setupService(face).onCreateEngine();
        // The engine needs the screen before any frame: with no holder, invalidate draws nothing.
        engine.onCreate(screen);
        engine.onVisibilityChanged(true);
    }

    private static Bundle properties(boolean lowBit, boolean burnIn) {
        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.Engine.PROPERTY_LOW_BIT_AMBIENT, lowBit);
        properties.putBoolean(CanvasWatchFaceService.Engine.PROPERTY_BURN_IN_PROTECTION, burnIn);
        return properties;
    }

    /**
     * Advances the paused main looper's clock by ms and runs the messages due by then, so
     * scheduled redraws fire as they would on a running watch.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void watchListsBothFaces() {
        // The action and category a watch uses to find watch faces. The query reads the manifest
        // that Robolectric loaded.
        Intent intent = new Intent("android.service.wallpaper.WallpaperService")
                .addCategory("com.google.android.wearable.watchface.category.WATCH_FACE");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> faces = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            assertEquals("android.permission.BIND_WALLPAPER", info.serviceInfo.permission);
            // The meta-data must name a resource id, and 0 means none.
            assertTrue(info.serviceInfo.metaData.getInt("android.service.wallpaper") != 0);
            faces.add(info.serviceInfo.name + " " + info.loadLabel(packageManager));
        }
        // Natural-order sorting makes the check independent of the order in which the services are
        // listed.
        faces.sort(null);
        assertEquals(List.of(EveBraveWatchFaceService.class.getName() + " Brave Eve",
                LocalBraveWatchFaceService.class.getName() + " Brave Local"), faces);
    }

    @Test
    public void localShowsDeviceZoneLargeAndUtcSmall() {
        // 20:34:56 UTC is 05:34 the next day (Wed 11) in Tokyo, UTC+9. So the large digits and the
        // date use Tokyo, and the small line uses UTC. Second 56 is even, so the colon shows.
        start(LocalBraveWatchFaceService.class, "Asia/Tokyo", "2026-03-10T20:34:56Z");
        assertEquals(List.of(PICTURE, ": ffffffff aa", "05 ffffffff aa", "34 ffffffff aa",
                "Wed 11 ffffffff aa", "20:34 ffcccccc aa"), screen.drawn);
    }

    @Test
    public void eveShowsUtcLargeAndDeviceZoneSmall() {
        start(EveBraveWatchFaceService.class, "Asia/Tokyo", "2026-03-10T20:34:56Z");
        assertEquals(List.of(PICTURE, ": ffffffff aa", "20 ffffffff aa", "34 ffffffff aa",
                "Tue 10 ffffffff aa", "05:34 ffcccccc aa"), screen.drawn);
    }

    @Test
    public void interactiveRedrawsOnEachWholeSecondAndBlinksTheColon() {
        // At second 57, which is odd, the first frame has no colon.
        start(LocalBraveWatchFaceService.class, "UTC", "2026-03-10T20:34:57.345Z");
        assertEquals(List.of(PICTURE, "20 ffffffff aa", "34 ffffffff aa", "Tue 10 ffffffff aa",
                "20:34 ffcccccc aa"), screen.drawn);
        int frames = screen.frames;
        // 654 ms brings the clock to 57.999 with no new frame, so redraws are not timed from the
        // start.
        idleFor(654);
        assertEquals(frames, screen.frames);
        // One more millisecond reaches 58.000, an even second: one frame, now with the colon.
        idleFor(1);
        assertEquals(frames + 1, screen.frames);
        assertTrue(screen.drawn.contains(": ffffffff aa"));
        // The next frame comes exactly one second later.
        idleFor(1000);
        assertEquals(frames + 2, screen.frames);
    }

    @Test
    public void ambientShowsGrayPictureAndSteadyColonOnTimeTicks() {
        start(LocalBraveWatchFaceService.class, "UTC", "2026-03-10T20:34:51Z");
        // Properties without the two flags leave low-bit and burn-in protection off.
        engine.onPropertiesChanged(new Bundle());
        // In ambient mode the picture turns gray and the colon shows even at the odd second 51, so
        // it no longer blinks.
        engine.onAmbientModeChanged(true);
        assertEquals(List.of(GRAY_PICTURE, ": ffffffff aa", "20 ffffffff aa", "34 ffffffff aa",
                "Tue 10 ffffffff aa", "20:34 ffcccccc aa"), screen.drawn);
        int frames = screen.frames;
        // Ambient mode draws no frames on its own; only the minute tick draws one.
        idleFor(5000);
        assertEquals(frames, screen.frames);
        engine.onTimeTick();
        assertEquals(frames + 1, screen.frames);

        // Turning on burn-in protection redraws at once and drops the colon, while the gray
        // picture stays.
        engine.onPropertiesChanged(properties(false, true));
        assertEquals(List.of(GRAY_PICTURE, "20 ffffffff aa", "34 ffffffff aa",
                "Tue 10 ffffffff aa", "20:34 ffcccccc aa"), screen.drawn);
    }

    @Test
    public void lowBitAmbientDrawsWhiteTextOnlyWithoutAntiAliasOnTheTime() {
        start(LocalBraveWatchFaceService.class, "UTC", "2026-01-30T20:34:57Z");
        // Low-bit ambient shows no picture. The colon and large digits are drawn without
        // anti-alias, the small time is white instead of ffcccccc, and on this day a greeting
        // appears in white without anti-alias.
        engine.onPropertiesChanged(properties(true, false));
        engine.onAmbientModeChanged(true);
        assertEquals(List.of(": ffffffff", "20 ffffffff", "34 ffffffff", "Fri 30 ffffffff aa",
                "20:34 ffffffff aa", "Happy Birthday ffffffff", "Brave Newbies Inc. ffffffff"), screen.drawn);
    }

    @Test
    public void hiddenFaceDrawsNothingAndDestroyedFaceNoLongerTicks() {
        start(EveBraveWatchFaceService.class, "UTC", "2026-03-10T20:34:57Z");
        // The count is taken after hiding, so a frame that hiding itself locks is not counted as a
        // tick.
        engine.onVisibilityChanged(false);
        int frames = screen.frames;
        idleFor(3000);
        assertEquals(frames, screen.frames);
        engine.onTimeTick();
        // drawn keeps the last locked frame's entries, and start's frame had some. So an empty
        // list shows that a frame locked after hiding drew nothing.
        assertEquals(List.of(), screen.drawn);

        // Made visible again so that ticking would resume, then destroyed, after which no frame
        // may follow.
        engine.onVisibilityChanged(true);
        engine.onDestroy();
        frames = screen.frames;
        idleFor(3000);
        assertEquals(frames, screen.frames);
    }

    @Test
    public void birthdaysFollowTheUtcDate() {
        // On 31 January at 01:00 UTC it is still 30 January in Los Angeles: no greeting.
        start(LocalBraveWatchFaceService.class, "America/Los_Angeles", "2026-01-31T01:00:00Z");
        // 01:00 UTC is 17:00 on the day before in Los Angeles, UTC-8, which is the date shown as
        // "Fri 30".
        assertEquals(List.of(PICTURE, ": ffffffff aa", "17 ffffffff aa", "00 ffffffff aa",
                "Fri 30 ffffffff aa", "01:00 ffcccccc aa"), screen.drawn);
        // Each start makes a new engine on the same screen. Destroying the old engine keeps it
        // from drawing into later frames.
        engine.onDestroy();
        String[][] birthdays = {
                {"2026-05-06T12:00:00Z", "Brave Collective"},
                {"2026-06-22T12:00:00Z", "Tavi Orlen"},
                {"2027-01-30T23:30:00Z", "Brave Newbies Inc."},
        };
        for (String[] birthday : birthdays) {
            // In Tokyo the device's date is already the next day at 23:30 UTC.
            start(LocalBraveWatchFaceService.class, "Asia/Tokyo", birthday[0]);
            // In interactive mode the greeting is drawn in ffcccccc with anti-alias, unlike the
            // low-bit ambient frame.
            assertTrue(screen.drawn.contains("Happy Birthday ffcccccc aa"));
            assertTrue(screen.drawn.contains(birthday[1] + " ffcccccc aa"));
            engine.onDestroy();
        }
    }
}
