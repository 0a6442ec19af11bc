// Stand-in for Google Play services (the fused location client), which no registry here serves. It hands on to the
// phone's LocationManager: the last known fix of its providers, and updates from GPS (high
// accuracy) or the network provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
    private final LocationManager manager;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks callbacks,
                          OnConnectionFailedListener failedListener) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /** Connects on the main looper, as the service answers. */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (manager == null) {
                failedListener.onConnectionFailed(new ConnectionResult(1));
                return;
            }
            connected = true;
            callbacks.onConnected(null);
        });
    }

    public void disconnect() {
        for (LocationListener listener : listeners.keySet().toArray(new LocationListener[0])) {
            removeLocationUpdates(listener);
        }
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The newest last known fix of the phone's providers, or null. */
    public Location getLastLocation() {
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                return null;
            }
        }
        return best;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        android.location.LocationListener forward = listener::onLocationChanged;
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            manager.requestLocationUpdates(provider, request.interval, 0, forward, Looper.getMainLooper());
            listeners.put(listener, forward);
        } catch (SecurityException | IllegalArgumentException e) {
            // No permission or no such provider: no updates, as the service gives none then.
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            manager.removeUpdates(forward);
        }
    }
}
