/*
 * Draws a digital watch face: hour and minute digits in a primary zone on either side of a centre
 * colon, a weekday-and-day label above the hour, an HH:mm label in a secondary zone above the
 * minute, and a two-line greeting below the digits on three fixed UTC dates. Subclasses choose the
 * two zones through the abstract getters, and onCreate reads them once into the formatters. The
 * visibility, ambient and property callbacks all call applyModeChanges, which sets the mode and
 * paint colours that onDraw reads. In interactive mode a handler loop redraws every second, while
 * other visible modes redraw only from onTimeTick.
 */
package de.belsalix.bravewatch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.SurfaceHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class BraveWatchFaceService extends CanvasWatchFaceService {

    /**
     * State that onDraw reads, set only by applyModeChanges from the visible, ambient and
     * lowAmbient flags, checked in that order.
     */
    private enum WatchMode {
        INTERACTIVE, AMBIENT, LOWBIT, INVISIBLE
    }

    /**
     * Zone for the large digits and the weekday label; onCreate reads it once, so a later change
     * in the returned zone is not picked up.
     */
    public abstract TimeZone getTimeZonePrimary();
    /**
     * Zone for the small HH:mm label on the right.
     */
    public abstract TimeZone getTimeZoneSecondary();
    /**
     * Fixed UTC zone used only for the ddMM key that birthday checks, so the greeting follows the
     * UTC date whatever zones a subclass picks.
     */
    private TimeZone getTimeZoneEve() {
        return TimeZone.getTimeZone ( "UTC" );
    }

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine {

        private static final int MSG_UPDATE_TIME = 0;
        /**
         * Redraw period in interactive mode; updateTimer aligns each tick to the next whole
         * multiple of it.
         */
        private static final long INTERACTIVE_UPDATE_RATE_MS = 1000;
        /**
         * Display density, read once in the constructor; convertPixel multiplies dp sizes by it.
         */
        private final float DIP_SCALE;
        /**
         * Reused in each interactive draw to read the current second for the blinking colon.
         */
        private Calendar calSeconds = Calendar.getInstance();
        /**
         * No locale is given, so the weekday abbreviation follows the default locale; each
         * formatter gets its zone in onCreate.
         */
        private SimpleDateFormat SDF_LEFT = new SimpleDateFormat("EEE dd");
        private SimpleDateFormat SDF_RIGHT = new SimpleDateFormat("HH:mm");
        private SimpleDateFormat SDF_TIME_HH = new SimpleDateFormat("HH");
        private SimpleDateFormat SDF_TIME_MM = new SimpleDateFormat("mm");
        private SimpleDateFormat SDF_DATE_TEST = new SimpleDateFormat("ddMM");
        private WatchMode mode = WatchMode.INTERACTIVE;
        private boolean visible = true;
        private boolean ambient = false;
        private boolean lowAmbient = false;
        /**
         * Affects only the colon, and only outside interactive mode.
         */
        private boolean burnIn = false;
        private Paint pBlack = new Paint();
        /**
         * Both bitmaps are null until the first onDraw scales them to a square of the shorter side
         * of the bounds.
         */
        private Bitmap bmpBraveColor;
        private Bitmap bmpBraveGray;
        private Paint pTextLeft = new Paint ();
        private Paint pTextRight = new Paint ();
        private Paint pTextTimeSep = new Paint ();
        private Paint pTextTimeNumber = new Paint ();
        private Paint pTextHint = new Paint ();
        /**
         * Set on the first draw so the bitmaps are loaded and scaled once; later bounds changes do
         * not rescale them.
         */
        private boolean drawFirst = false;

        private Engine() {
            DIP_SCALE = getApplicationContext().getResources().getDisplayMetrics().density;
        }

        /**
         * Self-rescheduling loop: each MSG_UPDATE_TIME redraws and then asks updateTimer for the
         * next message, which is sent only while mode is INTERACTIVE, so leaving that mode ends
         * the loop.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        updateTimer();
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * Pending messages are removed first so repeated calls never run two loops at once. Delay
         * example: at 12345 ms, 1000 - 345 = 655, so the next tick lands on 13000, a whole second,
         * keeping the colon blink in step with the clock.
         */
        private void updateTimer() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (WatchMode.INTERACTIVE == mode) {
                long timeMs = System.currentTimeMillis();
                long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // The platform tick is the only redraw source outside interactive mode.
            invalidate();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Low-bit ambient selects LOWBIT over AMBIENT, and burn-in protection hides the colon
            // in both.
            lowAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            burnIn = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
            applyModeChanges();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            ambient = inAmbientMode;
            applyModeChanges();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
            applyModeChanges();
        }

        @Override
        public void onDestroy() {
            // Stops the loop so no queued message redraws a destroyed engine.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Short card peek, background shown only briefly behind interruptive cards, and the
            // system time hidden because the face draws its own.
            setWatchFaceStyle(new WatchFaceStyle.Builder(BraveWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());

            // set time zones
            this.SDF_LEFT.setTimeZone(getTimeZonePrimary());
            this.SDF_RIGHT.setTimeZone(getTimeZoneSecondary());
            this.SDF_TIME_HH.setTimeZone(getTimeZonePrimary());
            this.SDF_TIME_MM.setTimeZone(getTimeZonePrimary());
            // The date key uses getTimeZoneEve, not either subclass zone.
            this.SDF_DATE_TEST.setTimeZone(getTimeZoneEve());

            Typeface tf=Typeface.createFromAsset(getAssets(), "fonts/eve.ttf");

            this.pBlack.setColor(Color.BLACK);

            // All five text paints share the font, left alignment and a black 2 dp shadow; only
            // size differs, 14 dp for labels, 40 dp for the time and 10 dp for the greeting.
            // Colour and anti-aliasing are set in applyModeChanges.
            this.pTextLeft.setTypeface(tf);
            this.pTextLeft.setHinting(Paint.HINTING_ON);
            this.pTextLeft.setTextAlign(Paint.Align.LEFT);
            this.pTextLeft.setTextSize(convertPixel(14));
            this.pTextLeft.setShadowLayer(convertPixel(2), convertPixel(2), convertPixel(2), Color.BLACK);

            this.pTextRight.setTypeface(tf);
            this.pTextRight.setHinting(Paint.HINTING_ON);
            this.pTextRight.setTextAlign(Paint.Align.LEFT);
            this.pTextRight.setTextSize(convertPixel(14));
            this.pTextRight.setShadowLayer(convertPixel(2), convertPixel(2), convertPixel(2), Color.BLACK);

            this.pTextTimeSep.setTypeface(tf);
            this.pTextTimeSep.setHinting(Paint.HINTING_ON);
            this.pTextTimeSep.setTextAlign(Paint.Align.LEFT);
            this.pTextTimeSep.setTextSize(convertPixel(40));
            this.pTextTimeSep.setShadowLayer(convertPixel(2), convertPixel(2), convertPixel(2), Color.BLACK);

            this.pTextTimeNumber.setTypeface(tf);
            this.pTextTimeNumber.setHinting(Paint.HINTING_ON);
            this.pTextTimeNumber.setTextAlign(Paint.Align.LEFT);
            this.pTextTimeNumber.setTextSize(convertPixel(40));
            this.pTextTimeNumber.setShadowLayer(convertPixel(2), convertPixel(2), convertPixel(2), Color.BLACK);

            this.pTextHint.setTypeface(tf);
            this.pTextHint.setHinting(Paint.HINTING_ON);
            this.pTextHint.setTextAlign(Paint.Align.LEFT);
            this.pTextHint.setTextSize(convertPixel(10));
            this.pTextHint.setShadowLayer(convertPixel(2), convertPixel(2), convertPixel(2), Color.BLACK);
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Nothing at all is painted while invisible.
            if ( WatchMode.INVISIBLE != this.mode ) {
                // load and scale the bitmaps on the first draw, when the bounds are known
                if ( !this.drawFirst ) {
                    this.drawFirst = true;
                    Resources resources = BraveWatchFaceService.this.getResources();
                    // min ends as the shorter side, e.g. 320x290 bounds give 290, so both bitmaps
                    // become 290x290 squares.
                    int min = Integer.MAX_VALUE;
                    min = Math.min ( min, bounds.width () );
                    min = Math.min ( min, bounds.height () );
                    Bitmap bmpTmp = ((BitmapDrawable) resources.getDrawable(R.drawable.brave)).getBitmap();
                    this.bmpBraveColor = Bitmap.createScaledBitmap ( bmpTmp, min, min, true );
                    bmpTmp = ((BitmapDrawable) resources.getDrawable(R.drawable.brave_gray)).getBitmap();
                    this.bmpBraveGray = Bitmap.createScaledBitmap ( bmpTmp, min, min, true );
                }

                 // devine current UTC timestamp
                Date now = new Date ();
                now.setTime ( System.currentTimeMillis () );

                float w = bounds.width ();
                float h = bounds.height ();

                // Integer division happens before widening, e.g. width 281 gives cx 140, while w/2
                // is 140.5.
                float cx = bounds.width () / 2;
                float cy = bounds.height () / 2;

                // The whole face is filled black first, so LOWBIT mode, which draws no bitmap,
                // gets a plain black background.
                canvas.drawRect(bounds, this.pBlack);

                if (WatchMode.INTERACTIVE == this.mode) {
                    // cx - w/2 is 0 for even widths, so the square bitmap starts at the top-left
                    // edge.
                    canvas.drawBitmap(this.bmpBraveColor, cx - (w/2), cy - (h/2), null);
                }
                if (WatchMode.AMBIENT == this.mode) {
                    canvas.drawBitmap(this.bmpBraveGray, cx - (w/2), cy - (h/2), null);
                }

                Rect rTimeSep = new Rect ();
                // The colon's measured bounds set the gap between the digits and the vertical
                // centring of the colon.
                this.pTextTimeSep.getTextBounds(":", 0, 1, rTimeSep);

                // draw separator
                if (WatchMode.INTERACTIVE == this.mode) {
                    calSeconds.setTime(now);
                    // Colon drawn only on even seconds, so it blinks with the one-second loop.
                    if (0 == (calSeconds.get(Calendar.SECOND) % 2)) {
                        canvas.drawText(":", cx - (rTimeSep.width()/2), cy + (rTimeSep.height()/2), this.pTextTimeSep);
                    }
                } else {
                    // Outside interactive mode the colon is steady, or left out entirely under
                    // burn-in protection.
                    if (!burnIn) {
                        canvas.drawText(":", cx - (rTimeSep.width()/2), cy + (rTimeSep.height()/2), this.pTextTimeSep);
                    }
                }

                // Half the colon width plus 4 dp; hours end this far left of centre and minutes
                // start this far right. Example: a 10 px colon at density 2 gives 5 + 8.5 = 13.5
                // px.
                float offset = (rTimeSep.width()/2) + convertPixel(4);

                String txt = this.SDF_TIME_HH.format(now);
                Rect rTimeHour = new Rect ();
                this.pTextTimeNumber.getTextBounds(txt, 0, txt.length(), rTimeHour);
                // Baseline at centre plus half the glyph height puts the digits roughly centred on
                // cy.
                float yH = cy + (rTimeHour.height()/2);
                // Measured width makes the hour's right edge end exactly at the gap, whatever the
                // digits are.
                float xH = cx - offset - rTimeHour.width();
                canvas.drawText(txt, xH, yH, this.pTextTimeNumber);

                txt = this.SDF_TIME_MM.format(now);
                Rect rTimeMinute = new Rect ();
                this.pTextTimeNumber.getTextBounds(txt, 0, txt.length(), rTimeMinute);
                float yM = cy + (rTimeMinute.height()/2);
                float xM = cx + offset;
                canvas.drawText(txt, xM, yM, this.pTextTimeNumber);

                txt = this.SDF_LEFT.format(now);
                Rect rDay = new Rect ();
                this.pTextLeft.getTextBounds(txt, 0, txt.length(), rDay);
                // Weekday label sits 4 dp above the top of the hour digits and starts at the
                // hour's left edge.
                float yD = yH - rTimeHour.height() - convertPixel(4);
                float xD = xH;
                // A wide label that would reach within 4 dp of centre is shifted left so its right
                // edge stays 4 dp short of cx.
                if ( (xD + rDay.width() + convertPixel(4)) > cx ) {
                    xD = cx - rDay.width() - convertPixel(4);
                }
                canvas.drawText(txt, xD, yD, this.pTextLeft);

                txt = this.SDF_RIGHT.format(now);
                Rect rRight = new Rect ();
                this.pTextRight.getTextBounds(txt, 0, txt.length(), rRight);
                yD = yM - rTimeMinute.height() - convertPixel(4);
                // Right label is aligned to the minutes' right edge; if that would start within 4
                // dp of centre, it is moved to cx + 4 dp instead.
                xD = xM + rTimeMinute.width() - rRight.width();
                if ( (xD - convertPixel(4)) < cx ) {
                    xD = cx + convertPixel(4);
                }
                canvas.drawText(txt, xD, yD, this.pTextRight);

                // The key is day then month in UTC, e.g. 30 January gives 3001.
                String birthday = birthday( this.SDF_DATE_TEST.format(now) );
                if (null != birthday) {
                    txt = "Happy Birthday";
                    Rect rHintA = new Rect ();
                    this.pTextHint.getTextBounds(txt, 0, txt.length(), rHintA);
                    // First greeting line sits 4 dp plus its height below the hour baseline, the
                    // second a further 4 dp plus its own height; both are centred on cx.
                    canvas.drawText(txt, cx-(rHintA.width()/2), yH + convertPixel(4) + rHintA.height(), this.pTextHint);
                    Rect rHintB = new Rect ();
                    this.pTextHint.getTextBounds(birthday, 0, birthday.length(), rHintB);
                    canvas.drawText(birthday, cx-(rHintB.width()/2), yH + convertPixel(4) + rHintA.height() + convertPixel(4) + rHintB.height(), this.pTextHint);
                }
            }
        }

        /**
         * Chooses the mode by priority: invisible, then interactive, then ambient unless low-bit.
         * Every branch calls updateTimer, which restarts the loop only for INTERACTIVE and
         * otherwise cancels it.
         */
        private void applyModeChanges () {
            if (!this.visible) {
                this.mode = WatchMode.INVISIBLE;
                // Paints are left as they are; only the timer is cancelled.
                updateTimer();
            } else if (!this.ambient) {
                this.mode = WatchMode.INTERACTIVE;
                this.pTextLeft.setColor(Color.WHITE);
                this.pTextLeft.setAntiAlias(true);
                this.pTextRight.setColor(Color.LTGRAY);
                this.pTextRight.setAntiAlias(true);
                this.pTextTimeSep.setColor(Color.WHITE);
                this.pTextTimeSep.setAntiAlias(true);
                this.pTextTimeNumber.setColor(Color.WHITE);
                this.pTextTimeNumber.setAntiAlias(true);
                this.pTextHint.setColor(Color.LTGRAY);
                this.pTextHint.setAntiAlias(true);
                invalidate();
                updateTimer();
            } else if (!this.lowAmbient) {
                this.mode = WatchMode.AMBIENT;
                this.pTextLeft.setColor(Color.WHITE);
                this.pTextLeft.setAntiAlias(true);
                this.pTextRight.setColor(Color.LTGRAY);
                this.pTextRight.setAntiAlias(true);
                this.pTextTimeSep.setColor(Color.WHITE);
                this.pTextTimeSep.setAntiAlias(true);
                this.pTextTimeNumber.setColor(Color.WHITE);
                this.pTextTimeNumber.setAntiAlias(true);
                this.pTextHint.setColor(Color.LTGRAY);
                this.pTextHint.setAntiAlias(true);
                invalidate();
                updateTimer();
            } else {
                // Low-bit mode makes all text white and turns anti-aliasing off for the colon,
                // digits and greeting.
                this.mode = WatchMode.LOWBIT;
                this.pTextLeft.setColor(Color.WHITE);
                this.pTextLeft.setAntiAlias(true);
                this.pTextRight.setColor(Color.WHITE);
                this.pTextRight.setAntiAlias(true);
                this.pTextTimeSep.setColor(Color.WHITE);
                this.pTextTimeSep.setAntiAlias(false);
                this.pTextTimeNumber.setColor(Color.WHITE);
                this.pTextTimeNumber.setAntiAlias(false);
                this.pTextHint.setColor(Color.WHITE);
                this.pTextHint.setAntiAlias(false);
                invalidate();
                updateTimer();
            }
        }

        private float convertPixel ( float dp ) {
            // Scales dp by density and adds 0.5 but keeps the fraction, e.g. 14 dp at density 1.5
            // gives 21.5.
            return ( (DIP_SCALE * dp) + 0.5f );
        }

        /**
         * Maps a UTC ddMM key to the greeting's second line for three fixed dates; any other key
         * returns null, and onDraw then skips the greeting.
         */
        private String birthday( String ddMM ) {
            if ( "3001".equals( ddMM ) ) {
                return "Brave Newbies Inc.";
            } else if ( "0605".equals( ddMM ) ) {
                return "Brave Collective";
            } else if ( "2206".equals( ddMM ) ) {
                return "Tavi Orlen";
            }
            return null;
        }
    }
}
