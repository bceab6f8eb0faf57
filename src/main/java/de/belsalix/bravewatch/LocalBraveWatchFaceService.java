/*
 * Face with the device default zone for the large time and weekday, and UTC for the small right
 * label.
 */
package de.belsalix.bravewatch;

import java.util.TimeZone;

/**
 * Time translations only for local
 *
 */
public class LocalBraveWatchFaceService extends BraveWatchFaceService {

    @Override
    public TimeZone getTimeZonePrimary() {
        return TimeZone.getDefault();
    }

    @Override
    public TimeZone getTimeZoneSecondary() {
        return TimeZone.getTimeZone("UTC");
    }

}
