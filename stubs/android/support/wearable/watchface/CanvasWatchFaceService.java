// Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no registry here
// serves: the watch's part of the service, with only the members that the watch faces call.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {

    public class Engine extends WallpaperService.Engine {

        /** Property key: the screen shows only a few colours in ambient mode. */
        public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
        /** Property key: the screen needs protection from burn-in in ambient mode. */
        public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

        private SurfaceHolder holder;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            this.holder = holder;
        }

        /** Called by the watch once a minute, in every mode. */
        public void onTimeTick() {
        }

        /** Called by the watch with the screen's properties. */
        public void onPropertiesChanged(Bundle properties) {
        }

        /** Called by the watch when it enters or leaves ambient mode. */
        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        /** Draws one frame on the canvas. */
        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /** Tells the watch how to show its system UI over the face. */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        /** Draws a frame now on the screen handed to onCreate; nothing while it has no canvas. */
        public void invalidate() {
            // This stub draws at once, while the library's invalidate only schedules onDraw for a
            // later frame.
            Canvas canvas = null == holder ? null : holder.lockCanvas();
            if (null == canvas) {
                return;
            }
            try {
                onDraw(canvas, holder.getSurfaceFrame());
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
