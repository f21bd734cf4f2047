/*
 * Every 15 minutes, woken by an alarm, finds the device's location and appends it with a timestamp
 * to a JSON log in shared preferences, also storing the latest latitude and longitude. startMe
 * schedules the alarm. Each run refreshes the cached best provider and active network, then takes
 * a last known fix from the best provider or, when a network is active, from the network provider.
 * If neither has a fix, it asks for a single update that onLocationChanged saves later. Provider,
 * network, manager, listener and location are static, so broadcast receivers and the static
 * helpers can update what the next run reads.
 */
package me.dahi.core.demons;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationService extends IntentService implements LocationListener {

    /**
     * These are keys inside the dahi.demons.prefs file; only START, LOG and LAST_LAT/LAST_LNG are
     * written here.
     */
    public static final String START_KEY = "dahi.demons.prefs.start",
            HOME_KEY = "dahi.demons.prefs.home",
            BUSINESS_KEY = "dahi.demons.prefs.business",
            TEMP_HOME_KEY = "dahi.demons.prefs.temp.home",
            TEMP_BUSINESS_KEY = "dahi.demons.prefs.temp.business",
            HOME_PERMIT_KEY = "dahi.demons.prefs.permithome",
            BUSINESS_PERMIT_KEY = "dahi.demons.prefs.permitbusiness",
            LAST_LAT_KEY = "dahi.demons.prefs.last.lat",
            LAST_LNG_KEY = "dahi.demons.prefs.last.lng",
            LOG_KEY = "dahi.demons.prefs.log";

    
    /**
     * This is 15 minutes in milliseconds: 1000 * 60 * 15 = 900000.
     */
    public static final int LOOP_INTERVAL = 1000 * 60 * 15;

    /**
     * The manager and listener from the last run are kept so the next run can remove a
     * single-update request that never arrived.
     */
    private static LocationManager OldManager;
    private static String BestProvider;
    private static LocationListener OldListener;
    private static Location LastLocation;
    private static NetworkInfo ActiveNetwork;
    
    /**
     * Assigned in onHandleIntent; saveLocation reads it, including when called later from
     * onLocationChanged.
     */
    private static SharedPreferences prefs;

    public LocationService() {
        super(":locationd");
    }

    /**
     * The first alarm fires 10 seconds from now. Because the PendingIntent has a fixed request
     * code and target, calling this again replaces the existing alarm rather than adding a second
     * one.
     */
    public static void startMe(Context context){
            providersChanged(context);
            connectivityChanged(context);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.SECOND, 10);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pintent = PendingIntent.getService( context, 0, new Intent(context, LocationService.class), PendingIntent.FLAG_UPDATE_CURRENT );
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), LocationService.LOOP_INTERVAL, pintent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        prefs = getApplicationContext().getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);
        // Records that the location service has run at least once.
        prefs.edit().putBoolean(START_KEY, true).apply();
        
        ActiveNetwork = null;
        BestProvider = "";
        LastLocation = null;
        
        providersChanged(getApplicationContext());
        connectivityChanged(getApplicationContext());
        
        // Drops any single-update request left pending by the previous run before this instance
        // becomes the registered listener.
        if (OldManager != null && OldListener != null)
            OldManager.removeUpdates(OldListener);

        LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location NewLocation = null;

        OldManager = manager;
        OldListener = this;

        String log = "Best Provider: "+BestProvider;

        // A request to the best provider is made only when it has no last known fix, and it waits
        // until the network fallback has been tried.
        boolean add_request = false;
        if (BestProvider != null && !BestProvider.contentEquals("")){
        	NewLocation = manager.getLastKnownLocation(BestProvider);
        	if (NewLocation == null)
        		add_request = true;
        }
        
        // Fall back to the network provider when the best provider has no fix
        if (NewLocation == null && ActiveNetwork != null){
        	
        	log += "\nActiveNetwork: "+ActiveNetwork.toString();
    		NewLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

    		if (NewLocation == null)
	    		try {
					OldManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, OldListener, Looper.getMainLooper());
				} catch (IllegalArgumentException e) {
					Log.e("Provider does not exist", LocationManager.NETWORK_PROVIDER);
				}
        }
        
        // Example: with gps as best provider, no gps fix, an active network and no network fix,
        // both providers get a single-update request. The first update to arrive removes both,
        // since onLocationChanged removes every update for this listener.
        if (add_request && NewLocation == null)
        	OldManager.requestSingleUpdate(BestProvider, OldListener, Looper.getMainLooper());
        
        if (NewLocation != null){
        	log += "\nNewLocation: "+NewLocation.toString();
        	LastLocation = NewLocation;
        	saveLocation();
        }
        else{
        	if (LastLocation != null){
	        	log += "\nLastLocation: "+LastLocation.toString();
	        	
	        	saveLocation();
        	}
        }

        
    }

    @Override
    public void onLocationChanged(Location location) {
    	// A null update is ignored so it cannot replace a valid fix. A single update asked for by
    	// a run arrives on the main looper after that run has ended, so it is saved here, once.
    	if (location != null) {
    		LastLocation = location;
    		saveLocation();
    		OldManager.removeUpdates(this);
    	}
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {}

    @Override
    public void onProviderEnabled(String s) {}

    @Override
    public void onProviderDisabled(String s) {}

    /**
     * An empty Criteria with enabledOnly true picks among enabled providers; getBestProvider
     * returns null when none is enabled, which onHandleIntent checks.
     */
    public static void providersChanged(Context context){
        android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        BestProvider = locationManager.getBestProvider(criteria, true);
    }

    public static void connectivityChanged(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ActiveNetwork = cm.getActiveNetworkInfo();
    }

    /**
     * Lets a caller set the network directly; the next onHandleIntent replaces it by querying
     * ConnectivityManager.
     */
    public static void setActiveNetwork(NetworkInfo info){
        ActiveNetwork = info;
    }
    
    private void saveLocation(){
        String log_json = prefs.getString(LOG_KEY, "");
        
        Calendar cal = Calendar.getInstance();
        

        try {
            JSONArray log;

            // An empty or unparsable stored log starts a new array, so a corrupt log is discarded
            // rather than stopping the save.
            if (log_json.contentEquals(""))
                log = new JSONArray();
            else
                try {
                    log = new JSONArray(log_json);
                }
                catch (Exception e) {
                    Log.e("Place demon", e.getMessage());
                    log = new JSONArray();
                }

            JSONObject item = new JSONObject();

            // The format is year.month.day hour:minute with no zero padding, so minute 7 prints as
            // "7", not "07". Month is +1 because Calendar months start at 0.
            item.put("time", cal.get(Calendar.YEAR)+"."+(cal.get(Calendar.MONTH)+1)+"."+cal.get(Calendar.DAY_OF_MONTH)+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE));
            // LastLocation must be set before this is called; both callers assign or check it
            // first.
            item.put("lat", LastLocation.getLatitude());
            item.put("lng", LastLocation.getLongitude());
            
            Log.d("Location update", item.toString());

            log.put(item);
            // One editor writes the grown log and the latest coordinates, stored as strings,
            // together.
            prefs.edit().putString(LOG_KEY, log.toString())
            	.putString(LAST_LAT_KEY, String.valueOf(LastLocation.getLatitude()))
        		.putString(LAST_LNG_KEY, String.valueOf(LastLocation.getLongitude())).apply();
        }
        catch (Exception e) {
            Log.e("Place demon", e.getMessage());
        }
    }
}
