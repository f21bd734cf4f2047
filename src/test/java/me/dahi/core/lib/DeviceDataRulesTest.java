package me.dahi.core.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;


/** Home/work guess and location as DahiActivity and RecognitionService use them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataRulesTest {

    /** One entry as LocationService.saveLocation writes it: "Y.M.D H:m", no zero padding. */
    private static void fix(JSONArray log, String time, double lat, double lng) throws Exception {
        log.put(new JSONObject().put("time", time).put("lat", lat).put("lng", lng));
    }

    @Test
    public void minerTakesHomeFromNightsAndWorkFromWeekdayHoursElseNull() throws Exception {
        // 2024.1.8 is a Monday; 13 and 14 are the weekend.
        JSONArray log = new JSONArray();
        fix(log, "2024.1.8 22:5", 41.0, 29.0);
        fix(log, "2024.1.9 7:30", 41.0001, 29.0001);
        fix(log, "2024.1.9 23:0", 41.0, 29.0);
        for (int d = 9; d <= 12; d++) {
            fix(log, "2024.1." + d + " 12:0", 41.0, 29.0);     // lunch at home: not work
        }
        fix(log, "2024.1.9 10:15", 41.05, 29.05);
        fix(log, "2024.1.10 14:0", 41.05, 29.05);
        fix(log, "2024.1.11 17:59", 41.0501, 29.05);
        for (int h = 10; h <= 16; h++) {
            fix(log, "2024.1.13 " + h + ":0", 41.1, 29.1);     // weekend days: not work
        }
        log.put(new JSONObject().put("time", "bozuk").put("lat", 1).put("lng", 2));
        log.put("metin");

        Miner miner = new Miner();
        miner.setLocations(log.toString());
        assertEquals(41.0, miner.home.latitude, 0.001);
        assertEquals(29.0, miner.home.longitude, 0.001);
        assertEquals(41.05, miner.business.latitude, 0.001);
        assertEquals(29.05, miner.business.longitude, 0.001);

        JSONArray few = new JSONArray();
        fix(few, "2024.1.8 22:5", 41.0, 29.0);
        fix(few, "2024.1.9 10:0", 41.05, 29.05);
        for (String text : new String[]{few.toString(), "", "{bozuk", "[1,\"x\",{}]"}) {
            miner.setLocations(text);
            assertNull(text, miner.home);
            assertNull(text, miner.business);
        }
    }

    @Test
    public void gpsAnswersFalseBeforePermissionAndTheFixAfterOnAnyThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = Shadows.shadowOf(lm);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.01);
        fix.setLongitude(28.97);
        fix.setTime(System.currentTimeMillis());
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        GPS gps = new GPS(app);
        assertFalse(gps.canGetLocation());
        assertFalse(gps.gotLocation());

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final GPS[] made = new GPS[1];
        final Throwable[] failed = new Throwable[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    made[0] = new GPS(RuntimeEnvironment.getApplication());
                } catch (Throwable t) {
                    failed[0] = t;
                }
            }
        });
        worker.start();
        worker.join();
        assertNull(failed[0]);
        assertTrue(made[0].canGetLocation());
        assertEquals(41.01, made[0].getLatitude(), 1e-9);
        assertEquals(28.97, made[0].getLongitude(), 1e-9);
    }
}
