/*
 * Shows a map so the user can pick a place, then returns a snapshot image of it to the calling
 * activity. The starting view comes from the intent: microdegree coordinates, a place name to
 * geocode, or else the device's own position. onStart connects the LocationClient, and onConnected
 * positions the camera once and requests updates. Searches run Geocoder on a worker thread and
 * fall back to the web geocoding API when it throws. On attach, the map snapshot is cropped on
 * tablets, saved as PNG and reverse-geocoded, and path, coordinates and address go back via
 * setResult.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SearchView.OnQueryTextListener;
import androidx.appcompat.widget.SearchView.OnSuggestionListener;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.calendar.CalendarUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jalvivex.vera.calendarplus.R;
import com.jalvivex.vera.utils.DisplaySize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own callback for LocationClient connection events, location updates, map
 * snapshots and the search widget, so those components call the methods below directly.
 */
@SuppressLint("SdCardPath")
public class CalendarPlusMapActivity extends AppCompatActivity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener,
		GoogleMap.SnapshotReadyCallback, OnQueryTextListener, OnSuggestionListener {

	/**
	 * Set by searchLocation from the Geocoder result and by geocodeHttp from the JSON
	 * formatted_address.
	 */
	String formattedAddress = null;
	/**
	 * The "location" intent extra; when non-null it is geocoded after connecting, and it also
	 * enables the one-time zoom after a search.
	 */
	String locationName = null;

	/**
	 * Stays true only when the intent gives neither coordinates nor a name; searches clear it.
	 */
	boolean useCurrentLocation = true;

	private SupportMapFragment mapFragment = null;
	protected Geocoder geocoder;
	protected List<Address> addresses;

	GoogleMap googleMap = null;
	/**
	 * Once true, onLocationChanged no longer recenters, so a searched or supplied position is not
	 * overwritten by a GPS fix.
	 */
	boolean cameraPositioned = false;
	/**
	 * Limits the camera setup in onConnected to the first connection; later reconnects after
	 * onStart only re-request updates.
	 */
	private boolean initialLocationPending = true;

	/**
	 * Degrees, with -1 meaning "not supplied"; filled only from intent coordinates.
	 */
	double latitude = -1;
	double longitude = -1;
	/**
	 * Stops repeated searches from zooming again after the first animated zoom.
	 */
	boolean zoomedToLocation = false;

	// The file containing our static bitmap
	protected File imageFile;

	private MenuItem searchMenuItem;
	private SearchView searchView;

	/**
	 * Static and set in onCreate; getCropSize and cropBitmap read it on the snapshot worker
	 * thread.
	 */
	private static boolean isTablet;

	private LocationRequest locationRequest;
	private LocationClient locationClient;

	/**
	 * One shared HTTP client for the class, created at class load with the class name as its user
	 * agent and used by both web geocoding calls.
	 */
	public static final AndroidHttpClient httpClient = AndroidHttpClient
			.newInstance(CalendarPlusMapActivity.class.getName());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		applyCalendarTheme();
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		isTablet = CalendarUtils.getConfigBool(this, R.bool.tablet_config);

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		DisplaySize.setSize(width, height);

		setContentView(R.layout.map_layout);

		// Coordinates arrive as integer microdegrees, so 40.4168° is sent as 40416800 and divided
		// by 1E6 below.
		int lat = -1;
		int lng = -1;

		if (getIntent() != null) {
			lat = getIntent().getIntExtra("latitude", -1);
			lng = getIntent().getIntExtra("longitude", -1);
			locationName = getIntent().getStringExtra("location");
		}

		// If either coordinate is missing, both are ignored; a name alone still disables
		// current-location mode.
		if (lat == -1 || lng == -1) {
			if (locationName != null) {
				useCurrentLocation = false;
			}

		} else {
			latitude = ((double) lat) / 1E6;
			longitude = ((double) lng) / 1E6;

			useCurrentLocation = false;
		}

		FragmentManager fm = getSupportFragmentManager();
		mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);

		// The map must exist here because onResume, onConnected and the search callbacks use
		// googleMap without null checks.
		googleMap = mapFragment.getMap();
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Updates every 5000 ms, never faster than 1000 ms, at high accuracy; the request is used
		// each time onConnected runs.
		locationRequest = LocationRequest.create();
		// Set the update interval
		locationRequest.setInterval(UPDATE_INTERVAL);

		if (locationRequest != null) {
			locationRequest.setPriority(PRIORITY_HIGH_ACCURACY);
			locationRequest.setFastestInterval(FASTEST_INTERVAL);
		}

		// The activity is passed as both connection and failure listener; connect and disconnect
		// are driven by onStart and onStop.
		locationClient = new LocationClient(this, this, this);

	}

	protected void applyCalendarTheme() {
		// Current color
		int calendarColor = CalendarUtils.getAppBarColor(this);

		CalendarUtils.applyCalendarColor(this, calendarColor);
	}

	@Override
	public void onStop() {
		// This mirrors onStart. Updates requested in onConnected are removed first, and only when
		// locationClient.isConnected() is true.
		if (locationClient.isConnected()) {
			removeLocationUpdates();
		}
		locationClient.disconnect();
		// Closes the timed "activity_session" event that onStart opens with type "map_activity".
		CalendarUtils.endTimedEvent("activity_session");
		CalendarUtils.endSession(this);

		super.onStop();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();

		CalendarUtils.onActivityStarted(this);
		HashMap<String, String> params = CalendarUtils.newEventParams();
		params.put("type", "map_activity");
		CalendarUtils.logEvent("activity_session", params);

		// Connect the client.
		locationClient.connect();
	}

	@Override
	public void onResume() {
		super.onResume();

		// For supplied coordinates this centers the map before the client connects. For a
		// name-only launch the fields still hold -1, so the camera sits at (-1, -1) until
		// searchLocation moves it.
		if (!useCurrentLocation) {
			if (!cameraPositioned) {
				LatLng latLng = new LatLng(latitude, longitude);
				googleMap.moveCamera(CameraUpdateFactory.zoomTo(getZoomLevel()));
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Decide what to do based on the original request code
		switch (requestCode) {
		// Only the resolution request code is recognised, and no result leads to any action here.
		case CONNECTION_FAILURE_RESOLUTION_REQUEST:
			switch (resultCode) {
			case Activity.RESULT_OK:
				break;
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// googleplayservices
	//
	// ////////////////////////////////////////////////////////////////////////

	private static final int MILLISECONDS_PER_SECOND = 1000;
	/**
	 * 5 s × 1000 gives UPDATE_INTERVAL = 5000 ms; the fastest interval below works out to 1000 ms.
	 */
	private static final int UPDATE_INTERVAL_IN_SECONDS = 5;
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND
			* FASTEST_INTERVAL_IN_SECONDS;

	@SuppressLint("InlinedApi")
	private static final int PRIORITY_HIGH_ACCURACY = LocationRequest.PRIORITY_HIGH_ACCURACY;
	/**
	 * Shared by startResolutionForResult and getErrorDialog so their results come back to
	 * onActivityResult under one code.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	@Override
	public void onConnected(Bundle connectionHint) {
		// With current location, the last known fix is used if present; if it is null the camera
		// stays unpositioned and the first onLocationChanged centers it.
		if (initialLocationPending) {

			if (useCurrentLocation) {
				Location location = locationClient.getLastLocation();
				if (location != null) {
					LatLng latLng = new LatLng(location.getLatitude(),
							location.getLongitude());

					googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
					googleMap.moveCamera(CameraUpdateFactory.zoomTo(getZoomLevel()));
				}
			} else {
				// With a name, the search moves the camera. With coordinates only, the center was
				// set in onResume, so this just zooms and marks the camera positioned.
				if (locationName != null) {
					searchLocation(locationName);
				} else {
					googleMap.animateCamera(CameraUpdateFactory.zoomTo(getZoomLevel()), 1000, null);
					cameraPositioned = true;
				}
			}

			googleMap.setMyLocationEnabled(true);
			initialLocationPending = false;
		}
		// Runs on every connection, matching the removal in onStop.
		requestLocationUpdates();
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		/*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution, try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this,
						CONNECTION_FAILURE_RESOLUTION_REQUEST);

				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */

			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		} else {

			/*
			 * If no resolution is available, display a dialog to the user with
			 * the error.
			 */
			showErrorDialog(connectionResult.getErrorCode());
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix recenters and zooms; afterwards updates just keep the my-location
		// layer current.
		if (cameraPositioned == false) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(location
					.getLatitude(), location.getLongitude()));
			googleMap.moveCamera(cameraUpdate);
			cameraPositioned = true;
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(getZoomLevel()), 1000,
					null);
		}
	}

	/**
	 * 15 capped at the map's maximum, so a maximum of 21 gives 15 and a maximum of 12 gives 12.
	 */
	protected float getZoomLevel() {
		float zoom = 15;
		float maxZoom = googleMap.getMaxZoomLevel();

		if (maxZoom < 15) {
			zoom = maxZoom;
		}

		return zoom;
	}

	/*
	 * Request location updates using static settings
	 */
	private void requestLocationUpdates() {
		if (locationRequest != null) {
			locationClient.requestLocationUpdates(locationRequest, this);
		}

	}

	private void removeLocationUpdates() {
		locationClient.removeLocationUpdates(this);
	}

	/**
	 * If Play services offers no dialog for the code, nothing is shown.
	 */
	private void showErrorDialog(int errorCode) {
		// Get a dialog for the error


		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
				this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
		// if Google Play services can provide an error dialog
		if (errorDialog != null) {
			// Create a new DialogFragment, then display the dialog
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();
			// Set the dialog in the DialogFragment
			errorFragment.setDialog(errorDialog);
			// Show the error dialog in the DialogFragment

			errorFragment.show(getSupportFragmentManager(), "");
		}
	}

	/**
	 * Attach does nothing while the location client is disconnected, because reverseGeocode would
	 * return null without it.
	 */
	public void takeSnapshot() {
		if (locationClient.isConnected()) {

			googleMap.snapshot(this);
		}
	}

	@Override
	public void onSnapshotReady(final Bitmap bitmap) {
		// The Bitmap holds the taken screenshot

		geocoder = new Geocoder(this, Locale.getDefault());
		// The camera target is read here on the UI thread, since GoogleMap is accessed from the
		// main thread, and the worker thread only gets a copy of it.
		final LatLng position = googleMap.getCameraPosition().target;

		new Thread(new Runnable() {
			@Override
			public void run() {
				final String address = reverseGeocode(position);

				// Crop bitmap
				Bitmap b = cropBitmap(bitmap);

				// Save bitmap to file
				imageFile = createImageFile();

				FileOutputStream out = null;
				try {
					// If the file cannot be opened, the thread returns and the activity stays open
					// with no result set.
					out = new FileOutputStream(imageFile);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					return;
				}

				// PNG is lossless, so the quality argument of 80 has no effect.
				b.compress(CompressFormat.PNG, 80, out);

				try {
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Recycle the previous Bitmap
				bitmap.recycle();

				CalendarPlusMapActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Return the result back to the calling activity
						Intent intent = new Intent();
						intent.putExtra("path", imageFile.getAbsolutePath());
						intent.putExtra("hasLocation", true);

						// Converts back to integer microdegrees, the same format onCreate reads,
						// so 40.4168 becomes 40416800.
						int longitude = (int) (position.longitude * 1e6);
						int latitude = (int) (position.latitude * 1e6);

						intent.putExtra("longitude", longitude);
						intent.putExtra("latitude", latitude);

						// reverseGeocode gives an empty string when the geocoder finds nothing, so
						// "location" can be present but empty; it is omitted only for null.
						if (address != null) {
							intent.putExtra("location", address);
						}
						setResult(Activity.RESULT_OK, intent);

						finish();
					}
				});
			}
		}).start();

	}

	private String formatAddress(Address address) {
		StringBuilder builder = new StringBuilder();
		int addressIndex = 0;
		int maxAddressIndex;

		maxAddressIndex = address.getMaxAddressLineIndex();
		if (maxAddressIndex > 0) {
			while (maxAddressIndex > addressIndex) {
				if (address.getAddressLine(addressIndex) != null
						&& !address.getAddressLine(addressIndex).equals("")) {
					builder.append(address.getAddressLine(addressIndex));
					if (addressIndex != maxAddressIndex - 1) {
						builder.append(", ");
					}

				}
				addressIndex++;
			}
		} else if (maxAddressIndex == 0 && maxAddressIndex == 0) {
			builder.append(address.getAddressLine(0));
		}
		return builder.toString();
	}

	/**
	 * Returns null unless locationClient.isConnected() is true. If the platform geocoder finds no address,
	 * the result is an empty string. Any exception falls back to the HTTP lookup.
	 */
	private String reverseGeocode(LatLng point) {
		List<Address> addresses = null;
		int addressIndex, maxAddressIndex;
		String address = null;

		if (locationClient.isConnected()) {
			StringBuilder builder = new StringBuilder();

			try {
				if (point != null) {
					// Asks for a single result; the lines are then joined the same way
					// formatAddress does it.
					addresses = geocoder.getFromLocation(point.latitude,
							point.longitude, 1);
				}
				if (addresses != null && addresses.size() > 0) {
					Address addr = addresses.get(0);

					addressIndex = 0;
					maxAddressIndex = addr.getMaxAddressLineIndex();
					if (maxAddressIndex > 0) {
						while (maxAddressIndex > addressIndex) {
							if (addr.getAddressLine(addressIndex) != null
									&& !addr.getAddressLine(addressIndex)
											.equals("")) {
								builder.append(addr
										.getAddressLine(addressIndex));
								if (addressIndex != maxAddressIndex - 1) {
									builder.append(", ");
								}

							}
							addressIndex++;
						}
					} else if (maxAddressIndex == 0 && maxAddressIndex == 0) {
						builder.append(addr.getAddressLine(0));
					}

				}
				address = builder.toString();
			} catch (Exception e) {
				address = reverseGeocodeHttp(point);
			}
		}

		return address;
	}

	/**
	 * Returns the first result whose geometry has a location with both lat and lng, or null when
	 * no result matches or on any error. As a side effect, formattedAddress takes
	 * the result's formatted_address when present.
	 */
	final LatLng geocodeHttp(String location) {
		// The device language is sent so that formatted_address comes back localized; the call
		// blocks and runs on searchLocation's worker thread.
		String language = Locale.getDefault().getLanguage();

		try {
			String getUrl = "https://maps.googleapis.com/maps/api/geocode/json?address="
					+ URLEncoder.encode(location, "UTF-8") + "&sensor=false&language=" + language;
			HttpGet get = new HttpGet(getUrl);

			String response = CalendarPlusMapActivity.httpClient.execute(get,
					new BasicResponseHandler());

			// Create a JSON object that we can use from the String
			JSONObject json = new JSONObject(response);
			JSONArray results = (JSONArray) json.get("results");
			for (int i = 0; i < results.length(); i++) {
				JSONObject result0 = results.getJSONObject(i);
				if (result0.has("geometry")) {
					JSONObject geometry = result0.getJSONObject("geometry");

					// Parse the formatted address
					if (result0.has("formatted_address")) {
						formattedAddress = result0
								.getString("formatted_address");
					}

					// Now get the actual location
					if (geometry.has("location")) {
						JSONObject loc = geometry.getJSONObject("location");
						if (loc.has("lat")) {
							if (loc.has("lng")) {
								return new LatLng(
										Double.parseDouble(loc
												.getString("lat")),
										Double.parseDouble(loc
												.getString("lng")));
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Returns null for a null point, for no usable result, or on any error, so onSnapshotReady
	 * then leaves out the address extra.
	 */
	private String reverseGeocodeHttp(LatLng point) {
		String address = null;

		if (point == null) {
			return address;
		}
		String language = Locale.getDefault().getLanguage();
		String getUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng="
				+ point.latitude
				+ ","
				+ point.longitude
				+ "&sensor=false"
				+ "&language=" + language;
		HttpGet get = new HttpGet(getUrl);

		try {
			String response = CalendarPlusMapActivity.httpClient.execute(get,
					new BasicResponseHandler());

			// Create a JSON object that we can use from the String
			JSONObject json = new JSONObject(response);
			JSONArray results = (JSONArray) json.get("results");
			for (int i = 0; i < results.length(); i++) {
				JSONObject result0 = results.getJSONObject(i);
				StringBuilder builder = new StringBuilder();
				if (result0.has("address_components")) {
					JSONArray addressComponents = result0
							.getJSONArray("address_components");
					JSONObject component;

					// Components are joined from the last one to the first
					for (int j = addressComponents.length() - 1; j >= 0; j--) {
						component = addressComponents.getJSONObject(j);
						if (result0.has("types")) {
							JSONArray types = component.getJSONArray("types");

							if (component.has("long_name")) {
								builder.append(component.getString("long_name"));
								builder.append(" ");
							} else if (component.has("short_name")) {
								builder.append(component
										.getString("short_name"));
								builder.append(" ");
							}
						}
					}
					if (builder.length() > 0) {
						address = builder.toString().trim();
					}
				}
				// The first result that yields non-empty text wins; results without components are
				// skipped.
				if (address != null) {
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return address;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		String query = null;

		// The suggestion text comes from SUGGEST_COLUMN_QUERY of the adapter's cursor at the
		// chosen row; returning true keeps SearchView from handling the selection itself.
		Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
		int colIndex = cursor
				.getColumnIndex(android.app.SearchManager.SUGGEST_COLUMN_QUERY);

		cursor.moveToPosition(position);
		query = cursor.getString(colIndex);
		searchLocation(query);

		searchMenuItem.collapseActionView();

		return true;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		String query = null;

		// Same lookup as onSuggestionSelect, so a tap and a keyboard selection both search the
		// map.
		Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
		int colIndex = cursor
				.getColumnIndex(android.app.SearchManager.SUGGEST_COLUMN_QUERY);

		cursor.moveToPosition(position);
		query = cursor.getString(colIndex);
		searchLocation(query);

		searchMenuItem.collapseActionView();

		return true;
	}

	// ////////////////////////////////////////////
	//
	// Search widget
	//
	// ///////////////////////////////////////////
	@Override
	public boolean onQueryTextSubmit(String query) {

		// Collapses the search view
		searchMenuItem.collapseActionView();

		// Recent queries are stored under the authority from CalendarUtils, and suggestion taps
		// read them back through the column used above.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
				this, CalendarUtils.getSearchAuthority(this),
				SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);

		// Save suggested search string
		suggestions.saveRecentQuery(query, null);

		// Update map
		searchLocation(query);

		return true;
	}

	/**
	 * Uses the geocoder created on demand or left by onSnapshotReady; the lookup blocks, so it
	 * runs on a new thread and camera moves are posted back to the UI thread.
	 */
	public void searchLocation(final String query) {

		if (geocoder == null) {
			geocoder = new Geocoder(this, Locale.getDefault());
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				LatLng latLng;

				try {
					// A null list makes the size check throw, which also routes to the HTTP
					// fallback in the catch block.
					addresses = geocoder.getFromLocationName(query, 1);

					if (addresses != null) {
						Log.i("len", Integer.toString(addresses.size()));
					}
					if (addresses.size() > 0) {
						Address address = addresses.get(0);

						double longitude = address.getLongitude();
						double latitude = address.getLatitude();

						latLng = new LatLng(latitude, longitude);
						final LatLng target = latLng;

						useCurrentLocation = false;
						formattedAddress = formatAddress(address);
						// Set before posting so that a location fix arriving in between cannot
						// recenter the map.
						cameraPositioned = true;

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								useCurrentLocation = false;
								googleMap.moveCamera(CameraUpdateFactory.newLatLng(target));

								// Zooming happens only for activities launched with a place name,
								// and only for the first successful search; other searches keep
								// the user's zoom.
								if (locationName != null) {
									if (zoomedToLocation == false) {
										zoomedToLocation = true;
										googleMap.animateCamera(CameraUpdateFactory
												.zoomTo(getZoomLevel()), 1000,
												null);
									}
								}
							}
						});
					}
				} catch (Exception e) {
					latLng = geocodeHttp(query);
					useCurrentLocation = false;
					// Marked positioned even when the HTTP lookup returns null, so the map then
					// stays where it is.
					cameraPositioned = true;
					if (latLng != null) {
						final LatLng latLng1 = latLng;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng1));

								if (locationName != null) {
									if (zoomedToLocation == false) {
										zoomedToLocation = true;
										googleMap.animateCamera(CameraUpdateFactory
												.zoomTo(getZoomLevel()), 1000,
												null);
									}
								}
							}
						});
					}
				}
			}
		}).start();

	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Do nothing
		return false;
	}

	/**
	 * Create a File for saving an image
	 */
	public File createImageFile() {

		// Images go in "calendarplus/" under the app's external files directory, each named by the
		// current millisecond time.
		File dirPath = new File(getExternalFilesDir(null), "calendarplus/");
		if (!dirPath.exists()) {
			// The .nomedia marker is written only when the directory is first created here.
			dirPath.mkdir();
			createNoMediaFile();
		}
		return new File(dirPath, System.currentTimeMillis() + ".png");
	}

	private void createNoMediaFile() {
		File file;
		// An empty ".nomedia" file is enough for the media scanner to skip the folder; write
		// errors are ignored.
		String text = "";
		String path = new File(getExternalFilesDir(null), "calendarplus/").getPath();

		file = new File(path, ".nomedia");
		if (!file.exists()) {

			{
				try {
					FileOutputStream fOut = new FileOutputStream(
							file.getAbsolutePath());
					OutputStreamWriter myOutWriter = new OutputStreamWriter(
							fOut);
					myOutWriter.write(text);
					myOutWriter.flush();
					myOutWriter.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Maps and geolocation menu
		this.getMenuInflater().inflate(R.menu.map, menu);

		searchMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) searchMenuItem.getActionView();

		if (searchView != null) {
			CalendarUtils.setUpSearchView(searchView, this);

			// The platform search text view is looked up by resource name to color its text white;
			// the null check covers a lookup that finds no view.
			int id = searchView.getContext().getResources()
					.getIdentifier("android:id/search_src_text", null, null);
			TextView textView = (TextView) searchView.findViewById(id);
			if (textView != null) {
				textView.setTextColor(Color.WHITE);
			}

			searchView.setOnQueryTextListener(this);
			searchView.setOnSuggestionListener(this);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Finishing without setResult gives the caller RESULT_CANCELED; true is returned for every
		// item.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.attach) {
			takeSnapshot();
		}
		return true;
	}

	protected int getCropSize() {
		int cropSize = 0;

		if (isTablet) {
			// Tablets use a quarter of the display width (1280 gives 320), and phones use the full
			// width.
			cropSize = DisplaySize.getWidth() / 4;
		} else {
			cropSize = DisplaySize.getWidth();
		}

		return cropSize;
	}

	protected Bitmap cropBitmap(Bitmap bitmap) {
		Bitmap cropedBitmap = bitmap;

		// On a 1280×800 tablet the crop is 320 square at x = (1280−320)/2 = 480, y = (800−320)/2 =
		// 240. On phones the bitmap is returned unchanged, and onSnapshotReady compresses it
		// before recycling it.
		if (isTablet) {
			int w = DisplaySize.getWidth();
			int h = DisplaySize.getHeight();

			// Crop bitmap
			cropedBitmap = Bitmap.createBitmap(bitmap, (w - getCropSize()) / 2,
					(h - getCropSize()) / 2, getCropSize(), getCropSize());
		}

		return cropedBitmap;
	}
}
