/*
 * Settings screen for a month-by-week widget, built on a shared base activity that this class
 * fills in through overrides. It builds a start-view spinner from resource arrays plus a
 * custom-period label, opens a calendar chooser dialog, and on its dismissal updates the widget
 * model, sends a widget update and runs the ad calls. onCreate creates the SettingsPresenter and
 * takes the ad manager before calling super.onCreate; the presenter is resumed in onResume and
 * detached in onDestroy. Users without premium are kept on spinner position 0 and shown the
 * upgrade dialog.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;

import analytics.AdAnalytics;

import app.ads.AdManager;
import app.ads.AdUtils;
import app.calendar.WidgetSettings;
import app.theme.AppUtils;
import app.theme.SdkVersion;

import chooser.CalendarChooserFragment;

import com.android.calendar.CalendarUtils;
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase;
import com.jalvivex.vera.calendarplus.library.R;

import listeners.BitmapListener;

import prefs.HeaderColors;

import presenter.SettingsPresenter;

import upgrade.UpgradeDialogHelper;

public class MonthByWeekWidgetSettingsActivity
    extends MonthByWeekWidgetSettingsActivityBase implements SettingsPresenter.View,
    BitmapListener
{

  /**
   * Chooser dialog, either found by its tag in the fragment manager or newly built in
   * showCalendarChooser.
   */
  private CalendarChooserFragment visibleCalendarFragment = null;
  /**
   * Built once in setupViewSpinner: the first visibility label, then the buttons list from index
   * 1, with index 4 replaced by the custom-period label.
   */
  private String[] viewSpinnerValues = null;
  private AppCompatSpinner viewSpinner = null;
  /**
   * Loaded lazily and shared by initButtonLabels and setupViewSpinner, whichever runs first.
   */
  private String[] buttonsList = null;
  /**
   * Nine period labels indexed by the stored custom view type index.
   */
  private String[] buttonLabels = null;

  private SettingsPresenter settingsPresenter = null;
  private AdManager adPresenter = null;

  /**
   * Set to true by saveFreeItemPurchased, or to the reported availability by
   * onPurchaseStateChanged.
   */
  private boolean freeItemPurchased = false;

  private void promptUpgrade() {
    // Does nothing once CalendarUtils reports premium. Otherwise it broadcasts the purchase
    // action, shows a toast and locks the upgrade state.
    if (!CalendarUtils.isPremium(this)) {
      // Broadcast that the premium version has been unlocked
      Intent intent = new Intent();
      intent.setAction("com.android.calendar.PREMIUM_VERSION_PURCHASED");
      sendBroadcast(intent);
      Toast.makeText(this, R.string.upgrade_message, Toast.LENGTH_LONG).show();
      setUpgradeLocked(true);
    }
  }

  private void initButtonLabels() {
    if (buttonLabels == null) {
      buttonLabels = new String[9];
      Resources resources = this.getResources();
      // The plural form is fetched once, for quantity 2, and the same format is reused for every
      // count below.
      String formatDays = resources.getQuantityString(R.plurals.Ndays, 2);
      String formatWeeks = resources.getQuantityString(R.plurals.Nweeks, 2);
      if (buttonsList == null) {
        buttonsList = this.getResources().getStringArray(R.array.buttons_list);
      }

      int countDays = 2;
      int countWeeks = 2;
      // Indices 0–5 get day counts 2 to 7 and indices 6–8 get week counts 2 to 4. For example, i=5
      // formats 7 days and i=6 formats 2 weeks.
      for (int i = 0; i < 9; i++) {
        if (i <= 5) {
          buttonLabels[i] = String.format(formatDays, countDays);
          countDays++;
        } else {
          buttonLabels[i] = String.format(formatWeeks, countWeeks);
          countWeeks++;
        }
      }
    }
  }

  private void dismissAdDialogs() {
    // Only loads an interstitial through AdUtils for the current ad manager. It runs after the
    // chooser closes and when the purchase becomes unavailable.
    AdUtils.loadInterstitial(this, adPresenter);
  }

  /**
   * Remember purchase information and prompt to upgrade if not purchased.
   */
  private void saveFreeItemPurchased() {
    freeItemPurchased = true;
    SharedPreferences prefs = HeaderColors.getSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("add_free_item_purchased", freeItemPurchased);
    // commit writes synchronously, so the flag is stored before promptUpgrade runs.
    editor.commit();
    promptUpgrade();
  }

  @Override
  protected void detachAdPresenter() {
    if (adPresenter != null) {
      adPresenter.showInterstitial(this);
    }
  }

  @Override
  protected void showCalendarChooser() {
    // Without calendar permission no chooser is shown and no dismiss listener is set.
    if (!AppUtils.hasCalendarPermission(this)) {
      return;
    }

    FragmentManager fm = getSupportFragmentManager();
    // Reusing the fragment registered under this tag keeps a second chooser from being added.
    visibleCalendarFragment = (CalendarChooserFragment) fm.findFragmentByTag("visibleCalendarFragment");
    if (visibleCalendarFragment == null) {
      boolean isFromWidget = true;
      visibleCalendarFragment = new CalendarChooserFragment(R.layout.select_calendar_adapter_layout, isFromWidget);
    }
    // Flushing pending transactions makes isAdded reflect a show that is still queued, so the
    // dialog is not shown twice.
    fm.executePendingTransactions();

    if (visibleCalendarFragment != null && !visibleCalendarFragment.isAdded()) {
      visibleCalendarFragment.setStyle(currentSettings.theme);
      String tag = "visibleCalendarFragment";
      visibleCalendarFragment.show(fm, tag);
    }

    // The listener is set on every call, including when the dialog was already showing.
    visibleCalendarFragment.setOnDismissListener(new CalendarChooserFragment.OnDismissListener() {
      @Override
      public void onDismiss() {
        onCalendarChooserDismissed();
      }
    });
  }

  @Override
  protected void openSizeTrack() {
    Intent intent = new Intent(this, WidgetSizeTrackActivity.class);
    // The widget id travels to the size screen. This screen finishes, so going back does not
    // return to it.
    intent.putExtra("appWidgetId", appWidgetId);
    startActivity(intent);
    finish();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.month_by_week_widget_settings_activity_layout_tab;
  }

  @Override
  protected String getDefaultVisibility() {
    // Caches the first entry of the common visibility array in customLabel on the first call.
    if (customLabel == null) {
      customLabel = getResources().getStringArray(com.jalvivex.calendar.common.R.array.visibility)[0];
    }

    return customLabel;
  }

  @Override
  protected void reloadPresenter() {
    settingsPresenter.reload();
  }

  @Override
  protected void onSettingsLoaded(WidgetSettings widgetSettings) {
    super.onSettingsLoaded(widgetSettings);
  }

  @Override
  public void onSpinnerPositionChanged(int item) {
    // startView takes the spinner's current selection, not the item argument, before the base
    // class handles the change.
    currentSettings.startView = viewSpinner.getSelectedItemPosition();
    super.onSpinnerPositionChanged(item);
  }

  /**
   * Adds nothing to ArrayAdapter; getView hands back the default row unchanged.
   */
  public class ViewSpinnerAdapter
      extends ArrayAdapter<String>
  {

    public ViewSpinnerAdapter(Context context, int resource, String[] values) {
      super(context, resource, values);
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
      return super.getView(position, convertView, parent);
    }
  }

  protected void setupViewSpinner() {
    if (viewSpinnerValues == null) {
      viewSpinnerValues = new String[6];
      String[] array = this.getResources().getStringArray(R.array.visibility);
      viewSpinnerValues[0] = array[0];

      if (buttonsList == null) {
        buttonsList = this.getResources().getStringArray(R.array.buttons_list);
      }

      for (int i = 0; i < buttonsList.length; i++) {
        viewSpinnerValues[i + 1] = buttonsList[i];
      }
      initButtonLabels();
      // The default is 6, which selects the 2-weeks label. A stored index must fall within 0–8 to
      // index buttonLabels.
      int customPeriodIndex = CalendarUtils
          .getIntPreference(loadPreset, "preference_customViewTypeIndex", 6);
      viewSpinnerValues[4] = buttonLabels[customPeriodIndex];
    }

    ViewSpinnerAdapter adapter = new ViewSpinnerAdapter(
        this, android.R.layout.simple_spinner_item, viewSpinnerValues);
    // set the style type to use when the spnner list drops down
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    // attach the adapter to the spinner
    viewSpinner.setAdapter(adapter);
    // Selection and tag both start from the saved start view. The tag then holds the last position
    // that was accepted.
    viewSpinner.setSelection(originalSettings.startView);
    viewSpinner.setTag(originalSettings.startView);

    viewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
        // Without premium, any position above 0 is reset to 0 and the upgrade dialog is shown.
        // Only accepted positions are written to the tag.
        if (!isPremiumVersion() && position > 0) {
          ((AppCompatSpinner) parent).setSelection(0);
          UpgradeDialogHelper.show(MonthByWeekWidgetSettingsActivity.this, true, R.string.want_to_upgrade);
        } else {
          ((AppCompatSpinner) parent).setTag(position);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
  }

  protected void onCalendarChooserDismissed() {
    // The chooser toggled the calendars' visible flags: the preview and the widget read them anew.
    updateWidgetModel();
    sendWidgetUpdate();
    // The interstitial is shown when an ad manager exists, and then dismissAdDialogs loads the
    // next one.
    if (adPresenter != null) {
      adPresenter.showInterstitial(this);
    }

    dismissAdDialogs();
  }

  @Override
  public void onPresenterUpdate() {
    settingsPresenter.reload();
  }

  @Override
  public void onPurchaseResult(boolean purchased) {
    // A false result is ignored; a true one stores the purchase and may prompt the upgrade.
    if (purchased) {
      saveFreeItemPurchased();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    this.hasUnsavedChanges = false;
    this.isDefaultColor = false;
    // The presenter and ad manager are assigned before super.onCreate. Overrides that use them
    // find them set if the base class calls them during creation.
    settingsPresenter = new SettingsPresenter(this, this);

    adPresenter = AdManager.peekInstance();

    AppUtils.applyPalettePopupTheme(this);

    super.onCreate(savedInstanceState);

    // After recreation, a chooser dialog restored by the fragment manager is dismissed. It can
    // then reappear only through showCalendarChooser, which attaches its dismiss listener again.
    if (savedInstanceState != null) {
      FragmentManager fm = getSupportFragmentManager();
      DialogFragment frag = (DialogFragment) fm.findFragmentByTag("visibleCalendarFragment");
      if (frag != null) {
        frag.dismiss();
      }
    }

    AdAnalytics.setViewName("MonthWidgetSettings");

    UpgradeDialogHelper.setup(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Detached after the base teardown; the presenter was resumed in onResume.
    settingsPresenter.detach();
  }

  @Override
  public void onResume() {
    super.onResume();
    settingsPresenter.resume();
  }

  @Override
  protected void onViewsCreated() {
    super.onViewsCreated();
    // setupViewSpinner dereferences viewSpinner, which bindViews assigns, so bindViews must
    // already have run.
    setupViewSpinner();
  }

  @Override
  protected void showUpgradeDialog(Activity context, boolean upgradeLocked) {
    // The upgradeLocked argument is ignored and true is always passed.
    UpgradeDialogHelper.show(context, true, R.string.want_to_upgrade);
  }

  @Override
  protected void bindViews() {
    super.bindViews();
    viewSpinner = findViewById(R.id.view_spinner);
  }

  @Override
  protected void showUpgradeDialogWithMessage(Activity context, boolean upgradeLocked, int messageResId) {
    UpgradeDialogHelper
        .show(context, true, messageResId);
  }

  @Override
  protected void applyTheme() {
    CalendarUtils.setupTheme(this);
  }

  @Override
  protected void applyFullScreenPreference() {
    // The base full-screen handling runs only when the preference is on. Its default comes from
    // SdkVersion.
    if (loadPreset.getBoolean("preferences_use_full_screen", SdkVersion.isFullScreenDefault())) {
      super.applyFullScreenPreference();
    }
  }

  @Override
  protected boolean isPremiumVersion() {
    return CalendarUtils.isPremium(this);
  }

  @Override
  protected boolean shouldShowTabs() {
    return false;
  }

  @Override
  public void onPurchaseStateChanged(boolean available) {
    freeItemPurchased = available;
    // The lock mirrors the reported availability. When it is unavailable, an interstitial is
    // loaded.
    setUpgradeLocked(freeItemPurchased);
    if (!freeItemPurchased) {
      dismissAdDialogs();
    }
  }

  @Override
  public void syncPreferences() {
    // Replaces currentSettings with a model built from the current theme value object.
    currentSettings = getThemeVo().toModelSettings();
  }

  /** A preset was loaded or changed: the screen shows the preset's settings. */
  @Override
  public void onSettingsChanged() {
    // Preset id 0 leaves the preview and views unchanged.
    if (getCurrentPresetId() != 0) {
      updatePreview(app.widget2.WidgetPrefs.loadMonthConfig(this, getPresetPrefs(), getCurrentPresetId()));
      refreshAll();
    }
  }

  /** A premium colour was picked without premium: the upgrade dialog tells why. */
  @Override
  public void onActivityReady(Activity activity) {
    showUpgradeDialog(activity, true);
  }

  @Override
  public void onActivityChanged(Activity activity, int modelId) {
    // The modelId argument is ignored; the presenter reloads regardless.
    reloadPresenter();
  }
}
