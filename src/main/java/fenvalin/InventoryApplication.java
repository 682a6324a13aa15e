/*
 * Holds process-wide state: the Volley request queue, the list of cabinets shared with the
 * screens, and the last known location. It also pushes local cabinets to the server. On start it
 * reloads the cached list and schedules a repeating pass. When a network is available, that pass
 * sends each local-only cabinet; those with serial 0 first look up their barcode to fill in serial
 * and model, then upload their full data. A successful upload clears the local flag, stores the
 * server id, persists the list and deletes the cabinet's two images. Screens add or merge cabinets
 * through the save methods and persist with saveCabinetsOfflineUserDefaults.
 */
package fenvalin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Cabinet;
import fenvalin.model.Model;
import fenvalin.server.BEHandler;
import fenvalin.server.BERequest;

public class InventoryApplication extends Application  {
	/**
	 * Set in onCreate; getInstance returns null before then.
	 */
	private static InventoryApplication instance;
	private RequestQueue mAppRequestQueue;
	Timer timer;
	/**
	 * Replaced in onCreate by the cached list, so callers should read this field rather than keep
	 * the initial empty list.
	 */
	public List<Cabinet> cabinets = new ArrayList<>();
	public LocationManager locationManager;
	/**
	 * Latest fix from either provider; null until the first update arrives.
	 */
	public Location lastLocation;

	public static InventoryApplication getInstance() {
		return instance;
	}

	public RequestQueue getRequestQueue() { return mAppRequestQueue; }

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mAppRequestQueue = Volley.newRequestQueue(this);
		cabinets = DefaultsHelper.getCachedCabinets();
		this.timer = new Timer();
		// The task first runs 2 s after start and then every 30 s. The timer's own thread hands
		// each pass to the main thread, where the screens change the same list.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				new Handler(Looper.getMainLooper()).post(() -> uploadLocalCabinets());
			}
		}, 2000, 30000);


	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Stops further upload passes.
		timer.cancel();
	}

	/**
	 * No request is sent while offline. Failed or rejected requests leave isLocalOnly true, so the
	 * cabinet is tried again on the next 30 s pass.
	 */
	private void uploadLocalCabinets() {
		if (!BEHandler.getInstance().isNetworkAvailable()) {
			return;
		}
		for (Cabinet cabinet : cabinets) {
			if (cabinet.isLocalOnly) {
				// With serial 0 the barcode check runs first, and its response handler then chains
				// into uploadCabinetData.
				if (cabinet.getSerieNouaID() == 0) {
					checkSerieCabinet(cabinet);
				} else {
					uploadCabinetData(cabinet);
				}
			}
		}
	}

	public void checkSerieCabinet( Cabinet cabinet) {

		Response.Listener<String> responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response == null) {
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(response);

					// optInt yields 0 when the key is absent, which leaves the serial unset.
					int serial = jsonObject.optInt("serieNouaID");
					cabinet.setSerieNouaID(serial);

					// load the model details
					JSONObject modelData = jsonObject.optJSONObject("model");

					if (modelData != null) {
						Model model = new Model(modelData);
						cabinet.setModelID(model.getId());
						cabinet.setModelString(model.getName());
					}
					uploadCabinetData(cabinet);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error){
			}
		};

		String serialNumber = cabinet.getSerieNouaString();
		BERequest request = BEHandler.getInstance().checkBarCodeOnServer(serialNumber, responseListener, errorListener);
		mAppRequestQueue.add(request);
	}

	public void uploadCabinetData(Cabinet cabinet) {


		Response.Listener<String> responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				if (response == null) {
					return;
				}

				try {
					JSONObject jsonObject = new JSONObject(response);
					// optString returns an empty string for a missing key, so only a non-empty
					// error or success text counts.
					String errorMessage = jsonObject.optString("error");
					if (!errorMessage.isEmpty()) {
						return;
					}

					String serverMessage = jsonObject.optString("success");
					if (!serverMessage.isEmpty()) {
						// success, new data was saved in the server
						cabinet.isLocalOnly = false;
						int cabinetID = jsonObject.optInt("id");
						cabinet.setId(cabinetID);
						// Persisted right after the flag and id change, so the saved copy no
						// longer counts as local.
						saveCabinetsOfflineUserDefaults();

						File file;
						// Both images are stored as .jpg at the external storage root under names
						// taken from the cabinet, and are deleted only after the server reports
						// success; the result of delete is ignored.
						file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cabinet.getCabinetImageName()+".jpg");
						file.delete();

						file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/" + cabinet.getSerieImageName()+".jpg");
						file.delete();
					}


				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error){
			}
		};

		BERequest request = BEHandler.getInstance().updateAllInfo(cabinet.getJson(), responseListener, errorListener);
		mAppRequestQueue.add(request);
	}

	/**
	 * The flag is set before saving, so the persisted copy is marked local.
	 */
	public void addCabinetOffline(Cabinet cabinet) {
		cabinets.add(cabinet);
		cabinet.isLocalOnly = true;
		DefaultsHelper.saveOfflineCabinets(cabinets);
	}

	/**
	 * Merges one cabinet into the shared list without persisting it; call
	 * saveCabinetsOfflineUserDefaults afterwards. A cabinet with a server id is matched by id. The
	 * matched entry is replaced unless it is local-only and isOffline is false, so a server copy
	 * does not overwrite pending local edits. An unmatched cabinet is appended with its flag
	 * unchanged. A cabinet with id 0 replaces the entry at offlinePosition, or is appended when
	 * that is -1, and is marked local.
	 */
	public void saveCabinetOffline(Cabinet cabinet, int offlinePosition, Boolean isOffline) {
		if (cabinet.getId() != 0) {
			Boolean alreadySaved = false;
			for (int i = 0; i < cabinets.size(); i++) {
				Cabinet tempCabinet = cabinets.get(i);
				if (tempCabinet.getId() == cabinet.getId()) {
					if (!tempCabinet.isLocalOnly || isOffline) {
						cabinets.set(i, cabinet);
						cabinet.isLocalOnly = isOffline;
					}
					alreadySaved = true;
					break;
				}
			}
			if (!alreadySaved) {
				cabinets.add(cabinet);
			}
		} else {
			if (offlinePosition != -1) {
				cabinets.set(offlinePosition, cabinet);

			} else {
				cabinets.add(cabinet);
			}
			cabinet.isLocalOnly = true;
		}
	}

	public void saveCabinetsOfflineUserDefaults() {
		DefaultsHelper.saveOfflineCabinets(cabinets);
	}

	/**
	 * Keeps only local-only cabinets: every cabinet whose isLocalOnly is false is collected and
	 * removed. The change is not persisted here.
	 */
	public void clearOfflineCabinets() {
		List<Cabinet> array = new ArrayList<>();
		for (Cabinet cabinet : cabinets) {
			if (cabinet.isLocalOnly == false) {
				array.add(cabinet);
			}
		}
		cabinets.removeAll(array);
	}



	public void initializeLocation(Activity activity) {
		// A non-null manager means updates are already registered, so repeat calls do nothing.
		if (locationManager == null) {
			LocationListener locationListener = new MyLocationListener();
			// Updates are registered only if fine or coarse permission is granted. Otherwise only
			// fine location is requested, with request code 1, and a later call tries again.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
				return;
			}
			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			// Both providers feed the same listener with a 1000 ms minimum interval and 1000 m
			// minimum distance, so lastLocation holds whichever fix arrived last.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1000, locationListener);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1000, locationListener);
		}
	}

	private class MyLocationListener implements android.location.LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			lastLocation = loc;
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}
}
