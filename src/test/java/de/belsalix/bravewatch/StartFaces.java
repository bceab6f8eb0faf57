/*
 * Renders each face once interactive and once in ambient mode on a 320x320 screen under
 * Robolectric, and saves both frames as PNG files for viewing rather than checking. The ambient
 * properties, built from system properties, go to both faces. Each face gets a fresh engine and
 * screen, and the engine is destroyed after its two frames.
 */
package de.belsalix.bravewatch;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.wearable.watchface.CanvasWatchFaceService;

import de.belsalix.bravewatch.watch.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: does the watch's part for both faces, with Robolectric as the host, and writes each
 * frame to target/FACE-MODE.png. The ambient properties come from -Dlow-bit and -Dburn-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartFaces {

    @Test
    public void start() throws IOException {
        Bundle properties = new Bundle();
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // an unset property means off.
        properties.putBoolean(CanvasWatchFaceService.Engine.PROPERTY_LOW_BIT_AMBIENT, Boolean.getBoolean("low-bit"));
        properties.putBoolean(CanvasWatchFaceService.Engine.PROPERTY_BURN_IN_PROTECTION, Boolean.getBoolean("burn-in"));
        start(Robolectric.setupService(LocalBraveWatchFaceService.class), "local", properties);
        start(Robolectric.setupService(EveBraveWatchFaceService.class), "eve", properties);
    }

    private void start(BraveWatchFaceService face, String name, Bundle properties) throws IOException {
        CanvasWatchFaceService.Engine engine = face.onCreateEngine();
        Screen screen = new Screen(320, 320);
        engine.onCreate(screen);
        engine.onVisibilityChanged(true);
        write(screen, name + "-interactive");
        // The properties come before entering ambient mode, so the ambient frame already uses
        // them.
        engine.onPropertiesChanged(properties);
        engine.onAmbientModeChanged(true);
        write(screen, name + "-ambient");
        engine.onDestroy();
    }

    private void write(Screen screen, String frame) throws IOException {
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/" + frame + ".png")) {
            // PNG is lossless, so the quality value is ignored.
            screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/" + frame + ".png");
    }
}
