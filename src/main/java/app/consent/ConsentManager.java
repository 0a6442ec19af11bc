/*
 * Runs a user-consent flow through the messaging platform library from one shared instance. Both
 * public flows store the ConsentInformation and request a status update first. requestConsent then
 * loads and shows a form whenever the status is not 1 and a form exists, dropping all errors.
 * gatherConsent shows a form only for status 2, shows it again after each dismissal, and reports
 * the end, errors included, through the Callback. The two query methods read the stored status and
 * return false until a flow has run.
 */
package app.consent;

import android.app.Activity;

import ump.ConsentForm;
import ump.ConsentInformation;
import ump.ConsentRequestParameters;
import ump.FormError;
import ump.UserMessagingPlatform;

public class ConsentManager {
    /**
     * Created lazily inside the LOCK block, so concurrent first calls share one instance.
     */
    private static ConsentManager instance;
    private static final Object LOCK = new Object();

    /**
     * Optional, and every completion path checks it for null; without setCallback before
     * gatherConsent, the end of the flow goes unobserved.
     */
    private Callback callback;
    private ConsentInformation consentInfo = null;

    private ConsentManager() {
    }

    public static ConsentManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ConsentManager();
            }
            return instance;
        }
    }

    public void requestConsent(final Activity activity) {
        final ConsentRequestParameters params = this.buildRequestParams();
        var consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        this.consentInfo = consentInformation;
        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> this.showFormIfRequired(activity), ConsentManager::ignoreFormError);
    }

    /**
     * Any status other than 1 counts as requiring privacy options.
     */
    public boolean isPrivacyOptionsRequired() {
        if (consentInfo == null) {
            return false;
        }
        return this.consentInfo.getConsentStatus() != 1;
    }

    public boolean canRequestAds() {
        if (consentInfo == null) {
            return false;
        }
        int status = consentInfo.getConsentStatus();
        return status == 1 || status == 3;
    }

    public void gatherConsent(final Activity activity) {
        final ConsentRequestParameters request = this.buildRequestParams();
        var consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        this.consentInfo = consentInformation;
        consentInformation.requestConsentInfoUpdate(activity, request, () -> {
            this.showFormIfNeeded(activity);
        }, this::completeAfterError);
    }

    private void showFormIfNeeded(Activity activity) {
        int status = this.consentInfo.getConsentStatus();
        // Status 1 or 3 ends the flow, but the callback fires only if the library also reports
        // that ads can be requested; status 2 without an available form, or any other status, ends
        // with no callback.
        if (status == 1 || status == 3) {
            if (this.consentInfo.canRequestAds()) {
                Callback callback = this.callback;
                if (callback != null) {
                    callback.onComplete();
                }
            }
        } else if (status == 2 && consentInfo.isConsentFormAvailable()) {
            this.loadConsentForm(activity);
        }
    }

    private void loadConsentForm(final Activity activity) {
        UserMessagingPlatform.loadConsentForm(activity, form -> {
            handleConsentStatus(activity, form);
        }, this::completeAfterError);
    }

    /** A failed update or form load still ends the gathering, with the status as it stands. */
    private void completeAfterError(FormError formError) {
        if (callback != null) callback.onComplete();
    }

    private void handleConsentStatus(final Activity activity, ConsentForm consentForm) {
        // Unlike showFormIfNeeded, statuses 1 and 3 complete here without checking canRequestAds;
        // with no default branch, any other status leaves the callback uncalled.
        switch (consentInfo.getConsentStatus()) {
            case 1 -> {
                if (callback != null) callback.onComplete();
            }
            case 2 -> {
                // Show the form; once it is dismissed, load it again to re-check the status
                consentForm.show(activity, (FormError formError) -> {
                    this.retryLoadForm(activity, formError);
                });
            }
            case 3 -> {
                if (callback != null) callback.onComplete();
            }
        }
    }

    /**
     * The dismissal error is ignored. Reloading makes handleConsentStatus read the status again,
     * so the form keeps reappearing while the status stays 2, and a failed reload ends the loop
     * through completeAfterError.
     */
    private void retryLoadForm(Activity activity, FormError formError) {
        loadConsentForm(activity);
    }

    private static void ignoreFormError(FormError formError) {
    }

    /**
     * Both flows send the same parameters, with the under-age tag set to false.
     */
    private ConsentRequestParameters buildRequestParams() {
        return (new ConsentRequestParameters.Builder()).setTagForUnderAgeOfConsent(false).build();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private void showFormIfRequired(Activity activity) {
        if (this.consentInfo.getConsentStatus() == 1) {
            return;
        }
        if (this.consentInfo.isConsentFormAvailable()) {
            this.loadForm(activity);
        }

    }

    private void loadForm(final Activity activity) {
        // Failures of both the load and the show are dropped, so requestConsent never signals an
        // outcome.
        UserMessagingPlatform.loadConsentForm(activity, form -> showForm(activity, form), ConsentManager::ignoreShowError);
    }

    private static void showForm(Activity activity, ConsentForm form) {
        form.show(activity, ConsentManager::ignoreLoadError);
    }

    private static void ignoreFormDismissError(FormError formError) {}
    private static void ignoreShowError(FormError formError) {}
    private static void ignoreLoadError(FormError formError) {
    }
    private static void ignoreUpdateError(FormError formError) {}

    public interface Callback {
        void onComplete();
    }
}
