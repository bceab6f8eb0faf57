/*
 * Face with UTC as the primary zone for the large time and weekday, and the device default zone
 * for the small right label.
 */
package de.belsalix.bravewatch;

import java.util.TimeZone;

/**
 * Time translations only for Eve
 *
 */
public class EveBraveWatchFaceService extends BraveWatchFaceService {

    @Override
    public TimeZone getTimeZonePrimary() {
        return TimeZone.getTimeZone("UTC");
    }

    @Override
    public TimeZone getTimeZoneSecondary() {
        return TimeZone.getDefault();
    }

}
