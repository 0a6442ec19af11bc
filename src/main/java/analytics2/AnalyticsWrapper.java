/*
 * Forwards analytics calls to a MeasurementClient held in a final field, one method per client
 * operation, adding no checks or state of its own. Instances come either from the constructor or
 * from create, which asks MeasurementClient.getInstance for a client and returns the wrapper that
 * client hands back instead of building a new one. Setting and reading default event parameters
 * both go through one client method, and its boolean flag selects which of the two happens.
 */
package analytics2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;

import java.util.List;
import java.util.Map;

public class AnalyticsWrapper {
    private final MeasurementClient appMeasurement;

    public AnalyticsWrapper(final MeasurementClient appMeasurement) {
        this.appMeasurement = appMeasurement;
    }

    /**
     * Does not call the constructor; the returned wrapper is whichever one the client from
     * getInstance gives for these arguments.
     */
    public static AnalyticsWrapper create(Context context, String appInstanceId, String gmpAppId, String appId, Bundle bundle) {
        return MeasurementClient.getInstance(context, appInstanceId, gmpAppId, appId, bundle).getAnalyticsWrapper();
    }

    public void setUserId(String id) {
        appMeasurement.setUserId(id);
    }

    public void logEvent(String eventName, String origin, Bundle params) {
        appMeasurement.logEvent(eventName, origin, params);
    }

    public void setScreenName(String name) {
        appMeasurement.setScreenName(name);
    }

    public long getSessionId() {
        return appMeasurement.getSessionId();
    }

    public String getAppInstanceId() {
        return appMeasurement.getAppInstanceId();
    }

    public String getGmpAppId() {
        return appMeasurement.getGmpAppId();
    }

    public List getConditionalUserProperties(String origin, String propertyFilter) {
        return appMeasurement.getConditionalUserProperties(origin, propertyFilter);
    }

    public String getCurrentScreenName() {
        return appMeasurement.getCurrentScreenName();
    }

    public String getCurrentScreenClass() {
        return appMeasurement.getCurrentScreenClass();
    }

    public String getAppName() {
        return appMeasurement.getAppName();
    }

    public int getMaxUserProperties(String appId) {
        return appMeasurement.getMaxUserProperties(appId);
    }

    public Map getUserProperties(String origin, String propertyFilter, boolean conditional) {
        return appMeasurement.getUserProperties(origin, propertyFilter, conditional);
    }

    public void setConditionalUserProperty(String setConditionalUserProperty, String origin, Bundle conditionalUserProperty) {
        appMeasurement.setConditionalUserProperty(setConditionalUserProperty, origin, conditionalUserProperty);
    }

    /**
     * Passes false and discards the returned bundle, while getDefaultEventParameters passes true
     * and returns what the client gives back.
     */
    public void setDefaultEventParameters(Bundle parameters) {
        appMeasurement.processDefaultEventParameters(parameters, false);
    }

    public Bundle getDefaultEventParameters(Bundle parameters) {
        return appMeasurement.processDefaultEventParameters(parameters, true);
    }

    public void registerDefaultParameters(Bundle parameters) {
        appMeasurement.registerDefaultParameters(parameters);
    }

    public void unregisterDefaultParameters(Bundle parameters) {
        appMeasurement.unregisterDefaultParameters(parameters);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassName) {
        appMeasurement.setCurrentScreen(activity, screenName, screenClassName);
    }

    /**
     * Always passes true as the fourth argument, so callers cannot choose that value.
     */
    public void setUserProperty(String userPropertyName, String origin, Object value) {
        appMeasurement.setUserProperty(userPropertyName, origin, value, true);
    }
}
