/*
 * setLocations resets both results and parses each log entry into a Fix. It sorts the fixes into
 * night and weekday working-hour lists; a fix can land in neither list but never in both, because
 * the hour ranges do not overlap. mostSeen clusters each list. The work search is given the home
 * cluster so fixes near home are left out. The results live in the public fields home and business
 * and are replaced on every call.
 */
package me.dahi.core.lib;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Guesses home and work from the location log LocationService keeps
 * ([{"time":"Y.M.D H:m","lat":..,"lng":..}], not zero-padded). Home is the place seen most at night
 * (20:00-08:00), work the place other than home seen most on weekdays 09:00-18:00. A place is a group
 * of fixes within RADIUS metres; it needs MIN_FIXES fixes, otherwise the field stays null.
 */
public class Miner {

    private static final double RADIUS = 200;
    private static final int MIN_FIXES = 3;

    public LatLng home;
    public LatLng business;

    /**
     * Only the hour and the day of the week are kept from the timestamp; the minutes are dropped.
     */
    private static class Fix {
        double lat, lng;
        int hour;
        int weekday;
    }

    private static class Place {
        double lat, lng;
        int count;
    }

    public void setLocations(String logJson) {
        // Resetting first means that an empty or unreadable log leaves both fields null instead of
        // the previous results.
        home = null;
        business = null;
        if (logJson == null || logJson.trim().isEmpty()) {
            return;
        }
        JSONArray log;
        try {
            log = new JSONArray(logJson);
        } catch (Exception e) {
            Log.e("Miner", "log not readable: " + e.getMessage());
            return;
        }

        List<Fix> night = new ArrayList<>();
        List<Fix> work = new ArrayList<>();
        for (int i = 0; i < log.length(); i++) {
            Fix fix = parse(log.optJSONObject(i));
            if (fix == null) {
                continue;
            }
            // The night window wraps past midnight, hence the OR: hours 23 and 3 both count, while
            // hour 8 does not.
            if (fix.hour >= 20 || fix.hour < 8) {
                night.add(fix);
            }
            // Only the hour is compared, so 17:59 counts (hour 17) and 18:05 does not.
            if (fix.weekday != Calendar.SATURDAY && fix.weekday != Calendar.SUNDAY && fix.hour >= 9 && fix.hour < 18) {
                work.add(fix);
            }
        }

        Place homePlace = mostSeen(night, null);
        if (homePlace != null) {
            home = new LatLng(homePlace.lat, homePlace.lng);
        }
        // Fixes within RADIUS of the home centre are skipped, so work cannot be the home cluster
        // again. With no home cluster, nothing is excluded.
        Place workPlace = mostSeen(work, homePlace);
        if (workPlace != null) {
            business = new LatLng(workPlace.lat, workPlace.lng);
        }
    }

    private static Fix parse(JSONObject item) {
        if (item == null) {
            return null;
        }
        try {
            String[] dateTime = item.getString("time").trim().split(" ");
            String[] date = dateTime[0].split("\\.");
            String[] time = dateTime[1].split(":");
            Calendar calendar = Calendar.getInstance();
            // clear() drops the current time fields so that the weekday comes from the logged date
            // alone.
            calendar.clear();
            // The log's month starts at 1 and Calendar's starts at 0, hence the -1.
            calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
            Fix fix = new Fix();
            fix.hour = Integer.parseInt(time[0]);
            fix.weekday = calendar.get(Calendar.DAY_OF_WEEK);
            fix.lat = item.getDouble("lat");
            fix.lng = item.getDouble("lng");
            // Out-of-range values, and any exception such as a missing key or a short split, give
            // null, and the caller then skips the entry.
            if (fix.hour < 0 || fix.hour > 23 || Math.abs(fix.lat) > 90 || Math.abs(fix.lng) > 180) {
                return null;
            }
            return fix;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Groups the fixes into places (a fix joins the first place whose centre is within RADIUS) and
     * returns the biggest with at least MIN_FIXES fixes; fixes near exclude are left out.
     */
    private static Place mostSeen(List<Fix> fixes, Place exclude) {
        List<Place> places = new ArrayList<>();
        for (Fix fix : fixes) {
            if (exclude != null && distance(fix.lat, fix.lng, exclude.lat, exclude.lng) <= RADIUS) {
                continue;
            }
            // A fix joins the first place within RADIUS, not the nearest one, so the order of the
            // fixes can change how they are grouped.
            Place joined = null;
            for (Place place : places) {
                if (distance(fix.lat, fix.lng, place.lat, place.lng) <= RADIUS) {
                    joined = place;
                    break;
                }
            }
            if (joined == null) {
                joined = new Place();
                places.add(joined);
            }
            joined.count++;
            // This is a running mean. A new place starts at 0, so its first fix sets the centre
            // exactly (0 + (x - 0) / 1). A second fix then moves it halfway; for example,
            // latitudes 41.000 and 41.002 give 41.001.
            joined.lat += (fix.lat - joined.lat) / joined.count;
            joined.lng += (fix.lng - joined.lng) / joined.count;
        }
        Place best = null;
        for (Place place : places) {
            // The strict > means that on equal counts the place created first is kept.
            if (place.count >= MIN_FIXES && (best == null || place.count > best.count)) {
                best = place;
            }
        }
        return best;
    }

    /**
     * Metres between two points (haversine).
     */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // 6371000 is the Earth's mean radius in metres; for example, 0.001 degrees of latitude
        // works out to about 111 m.
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
