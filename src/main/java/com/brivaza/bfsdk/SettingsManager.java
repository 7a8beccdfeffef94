/*
 * Keeps one last fix for each source and slot in private SharedPreferences, stored as
 * "latitude,longitude" text, and holds the URL that geolocation requests use. Saving and then
 * fetching with the same source and slot gives back an equal Info. The alternate slot of a source
 * never overwrites its main slot.
 */
package com.brivaza.bfsdk;

import android.content.Context;

import com.brivaza.bfsdk.adapters.Location.Info;
import com.brivaza.bfsdk.adapters.Location.Source;

/**
 * The SDK's settings, and the last fix of each location source, kept in the app's SharedPreferences.
 */
public final class SettingsManager {

    /** The geolocation web service that triangulation posts to; "?key=" and the API key follow it. */
    public static String geolocationURL = "https://www.googleapis.com/geolocation/v1/geolocate";

    /** Stores the fix under its source; a fetch with the same source and alternateSlot finds it. */
    public static void saveLastLocationForSource(Context context, Info info, boolean alternateSlot) {
        // Double.toString gives back the same double when parsed.
        preferences(context).edit()
                .putString(key(info.source, alternateSlot), info.latitude + "," + info.longitude)
                .apply();
    }

    /** The last fix stored for the source, or null when it has none. */
    public static Info fetchLastLocationForSource(Context context, Source source, boolean alternateSlot) {
        String stored = preferences(context).getString(key(source, alternateSlot), null);
        if (stored == null) return null;
        // Double.toString never writes a comma, so the stored text splits into exactly two parts.
        // For example, a saved Info of 3.75, 1e-7 and IP is read back as "3.75,1.0E-7".
        String[] latLng = stored.split(",");
        return new Info.InfoBuilder().withLatitude(Double.parseDouble(latLng[0]))
                .withLongitude(Double.parseDouble(latLng[1])).withSource(source).build();
    }

    private static String key(Source source, boolean alternateSlot) {
        // Gives, for example, "lastLocation.IP" or "lastLocation.Triangulation.alternate".
        return "lastLocation." + source.name() + (alternateSlot ? ".alternate" : "");
    }

    private static android.content.SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.brivaza.bfsdk.settings", Context.MODE_PRIVATE);
    }
}
