package com.renlefen.wesnap.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renlefen.wesnap.R;

/**
 * Class that accesses and manages GPS location.
 *
 */
public final class GPSTracker implements LocationListener
{

    // The minimum distance to move for location updates. (in m)
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;// 10 meters

    // The minimum time between updates (in ms)
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60; // 1 minute // time in milliseconds.

    public static final String SMALL_DISTANCE_UPDATE = "not_very_far";// distance changed is greater than SMALL_DISTANCE.	
    public static final String BIG_DISTANCE_UPDATE = "very_far";// distance changed is greater than BIG_DISTANCE.

    // Considered bigger distance
    private static final float BIG_DISTANCE = 500;//500m
	
    // Considered smaller distance
    private static final float SMALL_DISTANCE = 100;

    // Instance variable
    private static GPSTracker instance;

    // boolean for alert dialog
    private static boolean hasShownAlert = false;
    
    // Flag for GPS status
    private boolean isGPSEnabled = false;

    // Flag for network status
    private boolean isNetworkEnabled = false;

    // Declaring a Location Manager
    private LocationManager locationManager;

    // Context
    private Context mContext;

    /**
     * Callers go through startListening, which keeps one shared instance. The context given by the
     * latest call is kept.
     */
    protected GPSTracker(Context context)
    {
        mContext = context;
    }

    /**
     * Start listening for location changes.
     * 
     * @param context
     */
    public static void startListening(Context context)
    {
        // Later calls reuse the first instance, take the new context and re-register the listener.
        if(instance == null)
        	instance = new GPSTracker(context);
        else
        	instance.mContext = context;
        instance.triggerListener();
    }

    /**
     * Callable function to start location updates and store the last known location.
     */
    public void triggerListener()
    {
        try
        {
            locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Log.v("isGPSEnabled","=" + isGPSEnabled);   
            Log.v("isNetworkEnabled","=" + isNetworkEnabled); 
            
            // The prompt appears if either provider is off, not only GPS. Once both are on, the
            // "checked" flag is cleared so the prompt may show again later.
            if(!isGPSEnabled || !isNetworkEnabled)
            {
            	try
            	{
            		showSettingsAlert();
            	}
            	catch (Exception e)
            	{
            		Log.e("GPSTracker", "Settings alert could not be shown", e);
            	}
            }			
			else
			{
				AccountUtil.updateDetail(mContext, AccountUtil.LOC_GPS_CHECKED, "0");  
			}			
            
            // GPS is preferred. The network provider is used only when GPS is off, so at most one
            // provider is registered per call.
            if (isGPSEnabled)
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null)
                {
                	AccountUtil.updateDetail(mContext, AccountUtil.LOC_LATITUDE,  String.valueOf(location.getLatitude()));
					AccountUtil.updateDetail(mContext, AccountUtil.LOC_LONGITUDE,  String.valueOf(location.getLongitude()));
                }
            }
            else if (isNetworkEnabled)
            {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null)
                {
                	AccountUtil.updateDetail(mContext, AccountUtil.LOC_LATITUDE,  String.valueOf(location.getLatitude()));
					AccountUtil.updateDetail(mContext, AccountUtil.LOC_LONGITUDE,  String.valueOf(location.getLongitude()));
                }
            }
        }
        catch (Exception e)
        {
            Log.e("GPSTracker", "Location updates could not be registered", e);
            e.printStackTrace();
        }
    }

    /**
     * Stop using GPS listener Calling this function will stop using GPS in your app
     */
    public static void stopListening()
    {
    	// If startListening was never called, this does nothing. If triggerListener failed before
    	// obtaining the location manager, that manager is null here.
    	if (instance != null) {
			instance.locationManager.removeUpdates(instance);
		}
    }

    @Override
    public void onLocationChanged(Location location)
    {
		Log.i(mContext.getString(R.string.app_name), "Location : " + location.getLatitude()
				+ "," + location.getLongitude());

		String oldLatStr = AccountUtil.getDetail(mContext, AccountUtil.LOC_LATITUDE);
		String oldLonStr = AccountUtil.getDetail(mContext, AccountUtil.LOC_LONGITUDE);
		
		// NaN marks a missing or unparsable stored position, so the first fix is always broadcast
		// as a far update.
		double oldLat = Double.NaN;
		double oldLon = Double.NaN;
		
		try {
			oldLat = Double.parseDouble(oldLatStr);
			oldLon = Double.parseDouble(oldLonStr);
		} catch (Exception e) {
		}
		
		// The new position is saved before comparing, so each update is measured against the
		// previous fix only.
		AccountUtil.updateDetail(mContext, AccountUtil.LOC_LATITUDE,  String.valueOf(location.getLatitude()));
		AccountUtil.updateDetail(mContext, AccountUtil.LOC_LONGITUDE,  String.valueOf(location.getLongitude()));
		
		if (Double.isNaN(oldLat) || Double.isNaN(oldLon)) {
			Log.i(mContext.getString(R.string.app_name), "Old location unavailable, broadcasting far update.");
			Intent i = new Intent(BIG_DISTANCE_UPDATE);
			i.putExtra("latitude", location.getLatitude());
			i.putExtra("longitude", location.getLongitude());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
			return;
		}
		
		Location oldLoc = new Location("weComplaint");
		oldLoc.setLatitude(oldLat);
		oldLoc.setLongitude(oldLon);
		
		float distance = oldLoc.distanceTo(location);
		Log.i(mContext.getString(R.string.app_name), "Distance is " + distance + " meters as compared to old location.");

		// Check if distance between old and new location is more than BIG_DISTANCE
		if (distance > BIG_DISTANCE) {
			Log.i(mContext.getString(R.string.app_name), "Broadcasting far update.");
			Intent i = new Intent(BIG_DISTANCE_UPDATE);
			i.putExtra("latitude", location.getLatitude());
			i.putExtra("longitude", location.getLongitude());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
		} 
		else if (distance > SMALL_DISTANCE) {
			Log.i(mContext.getString(R.string.app_name), "Broadcasting near update.");
			Intent i = new Intent(SMALL_DISTANCE_UPDATE);
			i.putExtra("latitude", location.getLatitude());
			i.putExtra("longitude", location.getLongitude());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
		}
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
    // Function to show settings alert dialog
	public void showSettingsAlert(){
		// The prompt shows at most once per process, tracked by the static flag. It never shows
		// again after the user cancels, since "1" is persisted.
		if(!AccountUtil.getDetail(mContext, AccountUtil.LOC_GPS_CHECKED).equals("1") && !hasShownAlert){
			// AlertDialog needs an Activity context, so the context passed to startListening must
			// be an Activity for this to show.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

			// Setting Dialog Title
			alertDialog.setTitle("GPS inactive");

			// Setting Dialog Message
			alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

			// On pressing Settings button
			alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					mContext.startActivity(intent);
				}
			});

			// on pressing cancel button
			alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AccountUtil.updateDetail(mContext, AccountUtil.LOC_GPS_CHECKED, "1");
					dialog.cancel();
				}
			});
			
			hasShownAlert = true;
			
			// Showing Alert Message
			alertDialog.show();
		}
	}
}
