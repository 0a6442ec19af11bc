/*
 * Builds the general settings screen from an XML preference resource, loads each control's current
 * value from the inherited shared preferences and attaches listeners that react to changes. Some
 * listeners act at once: the theme choice sets the AppCompat delegate's local night mode, the
 * seamless-header switch recolours the host activity's header, and the sync switches write into
 * the SyncSettings singleton. Dialogs for the palette, the header colour, the home time zone and
 * the widget list open from click listeners, and their callbacks write results back to preferences
 * or CalendarUtils. Widget enabling runs off the main thread in a background task that changes
 * component states through the package manager. onCreatePreferences must run first, because it
 * sets actionBar and timeZoneFormatter, which later listeners and onTimeZoneSet use.
 */
package calendar.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocaleManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.android.colorpicker.ColorPickerSwatch;
import com.android.calendar.CalendarUtils;
import com.android.calendar.widget.QuickAddWidgetProvider;
import com.jalvivex.colorpicker.ColorPaletteDialog;
import com.jalvivex.colorpicker.ColorPalettePickerSwatch;
import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.preferences.ColorPanelPreference;
import app.theme.AppUtils;
import app.theme.SdkVersion;
import app.theme.ThemeColors;
import app.calendar2.DateHelper;
import componentinfo.ComponentEntry;
import timezone.TimeZoneFormatter;
import sync.SyncSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Also serves as the time zone picker's listener: showTimeZonePicker registers this instance, so
 * onTimeZoneSet receives the chosen zone.
 */
public class GeneralPreferencesFragment extends BasePreferencesFragment
	implements com.android.timezonepicker.TimeZonePickerDialog.OnTimeZoneSetListener {
	/**
	 * Created in onCreatePreferences and reused by onTimeZoneSet, so a zone callback needs the
	 * screen to have been created first.
	 */
	protected TimeZoneFormatter timeZoneFormatter;
	/**
	 * Zone id shown in the home time zone summary. It comes from CalendarUtils when the home-zone
	 * switch is on. Otherwise it is the stored preferences_home_tz value, falling back to the
	 * device's current zone.
	 */
	protected String homeTimeZone;
	/**
	 * Filled by getThemeEntries each time it runs.
	 */
	protected String[] themeNames = null;
	/**
	 * Built once by getStartViewEntries and then returned as is, so a later change to the custom
	 * view index is not reflected until the fragment is recreated.
	 */
	protected CharSequence[] startViewEntries = null;
	/**
	 * Nine labels built by initCustomViewLabels; customViewValues is loaded alongside them.
	 */
	protected String[] customViewLabels = null;
	protected int[] customViewValues = null;
	/**
	 * Holds the activity's AppCompatDelegate rather than an action bar; the theme listener calls
	 * setLocalNightMode on it.
	 */
	private AppCompatDelegate actionBar;
	/**
	 * Set after the system app-locale screen is launched; onResume clears it and refreshes the
	 * language summary once the user comes back.
	 */
	private boolean languageChangePending = false;
	/**
	 * Kept while the dialog is in use. The colour listener nulls it, so the next open builds a new
	 * dialog that reads the newly stored colour.
	 */
	private ColorPaletteDialog palettePickerDialog = null;
	/**
	 * Created on first open; later opens only refresh its colours and selection through setColors.
	 */
	private com.android.colorpicker.ColorPickerDialog headerColorPicker;
	/**
	 * Filled lazily by getLocales and then reused.
	 */
	private List supportedLocales;

	/**
	 * Raw AsyncTask: doInBackground receives whatever array was passed to execute and forwards it
	 * as ComponentState values.
	 */
	private static class ComponentToggleTask
		extends AsyncTask {

		/**
		 * Uses only the first state. It enables every listed component and then disables the
		 * others, with DONT_KILL_APP so the app process keeps running. A name found in both lists
		 * would end up disabled, because the disable loop runs second.
		 */
		protected Void toggleComponents(ComponentState... componentStates) {
			ComponentState state = componentStates[0];
			List enabled = state.enabledComponents;
			List disabled = state.disabledComponents;
			PackageManager packageManager = componentStates[0].packageManager;
			int size = enabled.size();
			for (int i = 0; i < size; i++) {
				packageManager.setComponentEnabledSetting(
					(ComponentName) enabled.get(i),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP
				);
			}
			size = disabled.size();
			for (int i = 0; i < size; i++) {
				packageManager.setComponentEnabledSetting(
					(ComponentName) disabled.get(i),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP
				);
			}

			// Nothing to return; the task exists only for its side effects.
			return null;
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			// The cast holds because showWidgetsDialog passes a ComponentState[] to execute, and
			// that array arrives here unchanged.
			return this.toggleComponents((ComponentState[]) objects);
		}
	}

	/**
	 * Values "0", "1" and, when auto theme is supported, "2". They line up index for index with
	 * getThemeEntries, and the theme listener parses them back to ints.
	 */
	private CharSequence[] getThemeValues() {
		String[] t = null;
		if (SdkVersion.supportsAutoTheme()) {
			t = new String[3];
		} else {
			t = new String[2];
		}
		for (int i = 0; i < t.length; i++) {
			t[i] = String.valueOf(i);
		}

		return t;
	}

	private void updateLanguageSummary(Preference preference) {
		// Applies only where per-app locales exist. The summary names the first app locale in its
		// display language; an empty or missing list shows the system-default text.
		if (SdkVersion.supportsAppLocales() && preference != null) {
			LocaleManager localeManager = getActivity().getSystemService(LocaleManager.class);
			LocaleList appLocales = localeManager.getApplicationLocales();
			if (appLocales != null && appLocales.size() > 0) {
				Locale locale = appLocales.get(0);
				preference.setSummary(locale.getDisplayLanguage());
			} else {
				preference.setSummary(getString(R.string.system_default));
			}
		}
	}

	/**
	 * Pairs with getLanguageEntries by position. Index 0 matches the system-default entry, and the
	 * rest are bare language codes, so Locale.JAPAN contributes "ja" with its country dropped.
	 */
	private CharSequence[] getLanguageValues() {
		List<Locale> locales = getLocales();
		CharSequence[] values = new CharSequence[locales.size() + 1];
		values[0] = "";
		for (int i = 0; i < locales.size(); i++) {
			values[i + 1] = locales.get(i).getLanguage();
		}
		return values;
	}

	private CharSequence[] getLanguageEntries() {
		List<Locale> locales = getLocales();
		CharSequence[] entries = new CharSequence[locales.size() + 1];
		// The first item of the visibility array serves as the system-default label here, as in
		// getStartViewEntries.
		String[] systemDefaultLabel = getResources().getStringArray(R.array.visibility);
		entries[0] = systemDefaultLabel[0];

		for (int i = 0; i < locales.size(); i++) {
			Locale locale = locales.get(i);
			// Each language is named in its own language, so Locale.GERMAN appears as "Deutsch"
			// whatever the current locale is.
			entries[i + 1] = locales.get(i).getDisplayLanguage(locale);
		}

		return entries;
	}

	/**
	 * Builds one label per value from getFirstDayValues, in the same order, by parsing each string
	 * to an int for DateHelper. For example, "2" becomes 2.
	 */
	private CharSequence[] getFirstDayEntries() {
		CharSequence[] entries = new CharSequence[3];

		CharSequence[] days = getFirstDayValues();
		for (int i = 0; i < days.length; i++) {
			entries[i] = DateHelper.getDayOfWeekLabel(
				Integer.parseInt(String.valueOf(days[i])), false);
		}

		return entries;
	}

	/**
	 * The order here is the order of the list. onCreatePreferences matches the stored int against
	 * these strings.
	 */
	private CharSequence[] getFirstDayValues() {
		return new String[]{"2", "7", "1"};
	}

	/**
	 * Built on the first call and cached; the insertion order sets the order of the language list.
	 */
	private List getLocales() {
		if (supportedLocales == null) {
			supportedLocales = new ArrayList();
			supportedLocales.add(Locale.ENGLISH);
			supportedLocales.add(Locale.GERMAN);
			supportedLocales.add(Locale.FRANCE);
			supportedLocales.add(Locale.JAPAN);
			supportedLocales.add(Locale.SIMPLIFIED_CHINESE);
			supportedLocales.add(new Locale("es")); // Spanish
			supportedLocales.add(new Locale("ru")); // Russian
			supportedLocales.add(new Locale("cs")); // Czech
			supportedLocales.add(Locale.KOREA);
		}

		return supportedLocales;
	}

	/**
	 * Copies the first two or three names from the app_themes array. Where the system theme is
	 * supported, the third label is replaced with the system-default text.
	 */
	private CharSequence[] getThemeEntries() {
		themeNames = getResources().getStringArray(R.array.app_themes);
		String[] t = null;
		if (SdkVersion.supportsAutoTheme()) {
			t = new String[3];
		} else {
			t = new String[2];
		}
		for (int i = 0; i < t.length; i++) {
			t[i] = themeNames[i];
		}

		if (SdkVersion.supportsSystemTheme()) {
			t[2] = getString(R.string.system_default);
		}

		return t;
	}

	/**
	 * Runs once. Indices 0 to 5 use the days plural with counts 2 to 7, and indices 6 to 8 use the
	 * weeks plural with counts 2 to 4. For example, index 6 is the weeks template filled with 2.
	 * Both templates are fetched with quantity 2 and then reused for every count.
	 */
	protected void initCustomViewLabels() {
		if (customViewLabels == null) {
			customViewLabels = new String[9];

			Resources res = getResources();
			String day = res.getQuantityString(R.plurals.Ndays, 2);
			String week = res.getQuantityString(R.plurals.Nweeks, 2);

			int date = 2;
			int neek = 2;
			for (int i = 0; i < 9; i++) {
				if (i <= 5) {
					customViewLabels[i] = String.format(day, date++);
				} else {
					customViewLabels[i] = String.format(week, neek++);
				}
			}

			customViewValues = getResources().getIntArray(R.array.custom_view_values);
		}
	}

	/**
	 * Posts the work to a Handler on the current thread, so the dialog is built after the click
	 * handling returns. The activity is captured before posting and checked inside run.
	 */
	protected void showWidgetsDialog() {
		Handler handler = new Handler();
		final Activity host = getActivity();

		handler.post(new Runnable() {
			public void run() {
				if (host == null) {
					return;
				}

				final List<ComponentEntry> components =
					CalendarUtils.getWidgetComponents(host);

				final int size = components.size();
				String[] names = new String[components.size()];
				boolean[] enabledStates = new boolean[size];

				// Looked up below by list position i with a boolean value, so the map needs an
				// entry for every index of components.
				final Map enabledComponentsMap =
					CalendarUtils.getWidgetEnabledStates(host, components);

				// Both lists start out mirroring the current enabled states. The checkbox listener
				// keeps them disjoint, moving a component from one to the other on each toggle.
				final List<ComponentName> enabled = new ArrayList<>();
				final List<ComponentName> disabled = new ArrayList<>();

				for (int i = 0; i < size; i++) {
					names[i] = ((ComponentEntry) components.get(i)).label;
					boolean v = (boolean) enabledComponentsMap.get(i);
					if (v) {
						enabled.add(((ComponentEntry) components.get(i)).componentName);
					} else {
						disabled.add(((ComponentEntry) components.get(i)).componentName);
					}
					enabledStates[i] = v;
				}

				ui.dialog.MaterialAlertDialogBuilder builder =
					new ui.dialog.MaterialAlertDialogBuilder(getActivity());
				builder.setTitle(getString(R.string.widget_settings));
				builder.setMultiChoiceItems(names, enabledStates,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog,
							int which, boolean isChecked) {

							// which is the row's position, which is the same as its index in
							// components and names.
							ComponentName componentName =
								((ComponentEntry) components.get(which)).componentName;

							if (isChecked) {
								if (!enabled.contains(componentName)) {
									enabled.add(componentName);
								}

								if (disabled.contains(componentName)) {
									disabled.remove(componentName);
								}
							} else {
								if (enabled.contains(componentName)) {
									enabled.remove(componentName);
								}

								if (!disabled.contains(componentName)) {
									disabled.add(componentName);
								}
							}
						}
					});

				// OK snapshots the two lists into a ComponentState and hands it to the background
				// task. Cancel simply dismisses, and the edited lists are dropped with the
				// closure.
				builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ComponentState componentState =
								new ComponentState();

							componentState.packageManager =
								host.getPackageManager();
							// The widget is removed only from the enabled list and is not added to
							// disabled, so neither loop touches it and its current state stays as
							// it was.
							if (!CalendarUtils.isPremium(host)) { // the quick-add widget is premium
								enabled.remove(new ComponentName(host, QuickAddWidgetProvider.class));
							}
							componentState.enabledComponents = enabled;
							componentState.disabledComponents = disabled;

							new ComponentToggleTask().execute(new ComponentState[]{componentState});
						}
					});

				builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

				Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
	}

	/**
	 * Shows one column on tablets and two otherwise. The current palette is read from preferences
	 * only when the dialog is created, which is why the listener discards it after a pick.
	 */
	protected void showPalettePicker() {
		ArrayList paletteColors = (ArrayList) ThemeColors.getPaletteColors(getActivity());
		int columns = 2;
		// Check if the device is a tablet
		if (getResources().getBoolean(R.bool.tablet_config)) {
			columns = 1;
		}
		if (palettePickerDialog == null) {
			int currColor = AppUtils.getPaletteThemeFromPrefs(sharedPrefs);
			palettePickerDialog =
				(ColorPaletteDialog) ColorPaletteDialog.newInstance(
					com.jalvivex.calendar.common.R.string.theme_palette_title,
					paletteColors, currColor, 4, columns);
			palettePickerDialog.setOnColorSelectedListener(
				new ColorPickerSwatch.OnColorSelectedListener() {
					@Override
					public void onColorSelected(int color) {
						SharedPreferences.Editor editor = sharedPrefs.edit();
						// Written under the same key as the palette preference row.
						editor.putInt("preferences_app_palette_theme", color);
						editor.apply();
						palettePickerDialog = null;
					}
				}
			);
		}
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// Flushing pending transactions lets isAdded see a show that is still queued, so a quick
		// second tap does not add a second copy.
		fragmentManager.executePendingTransactions();
		if (!palettePickerDialog.isAdded()) {
			palettePickerDialog.show(fragmentManager, "ColorPalettePickerDialog");
		}
	}

	/**
	 * The stored header value is an index, and CalendarUtils.getHeaderColor turns it into the
	 * colour the picker selects. isTablet comes from the base class.
	 */
	protected void showHeaderColorPicker(Preference preference) {
		int currColor = CalendarUtils.getHeaderColor(
			sharedPrefs.getInt("headerA_theme", 0));
		int columns = 2;
		// Check if the device is a tablet
		if (isTablet) {
			columns = 1;
		}

		ColorPanelPreference p = (ColorPanelPreference) preference;
		if (headerColorPicker == null) {
			headerColorPicker = com.android.colorpicker.ColorPickerDialog.newInstance(
				R.string.widget_header_style,
				CalendarUtils.HEADER_COLORS,
				currColor, 4, columns);
			headerColorPicker.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
				@Override
				public void onColorSelected(int color) {
					// Stored as an index into CalendarUtils.HEADER_COLORS, not as a colour. A colour not
					// in the table stores index 0.
					int index = 0;
					for (int i = 0; i < CalendarUtils.HEADER_COLORS.length; i++) {
						if (CalendarUtils.HEADER_COLORS[i] == color) {
							index = i;
							break;
						}
					}

					// Updates the row's swatch, stores the index under the row's own key and
					// recolours the activity header at once.
					p.setColor(color);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putInt(p.getKey(), index);
					editor.apply();
					applyHeaderTheme(color);
				}
			});
		} else {
			headerColorPicker.setColors(CalendarUtils.HEADER_COLORS, currColor);
		}

		// Uses the parent fragment manager, while the palette picker uses the activity's support
		// manager.
		FragmentManager fragmentManager = getParentFragmentManager();
		fragmentManager.executePendingTransactions();
		if (!headerColorPicker.isAdded()) {
			headerColorPicker.show(fragmentManager, "ColorPickerDialog");
		}
	}

	/**
	 * Passes the current time and the current app zone to the picker. An existing picker under the
	 * same tag is dismissed first, so only one is shown.
	 */
	protected void showTimeZonePicker() {
		FragmentActivity context = getActivity();
		if (context == null) {
			return;
		}

		Bundle b = new Bundle();
		b.putLong("bundle_event_start_time",
			System.currentTimeMillis());
		String androidTz = CalendarUtils.getTimeZone(context, null);
		b.putString("bundle_event_time_zone", androidTz);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		com.android.timezonepicker.TimeZonePickerDialog tzd = (com.android.timezonepicker.TimeZonePickerDialog) fm
			.findFragmentByTag("TimeZonePicker");
		if (tzd != null) {
			tzd.dismiss();
		}
		tzd = new com.android.timezonepicker.TimeZonePickerDialog();
		tzd.setArguments(b);
		// Routes the choice to onTimeZoneSet in this fragment.
		tzd.setOnTimeZoneSetListener(this);
		tzd.show(fm, "TimeZonePicker");
	}

	/**
	 * Casts the host to PreferencesActivity; if the fragment is detached, the activity is null and
	 * the call is skipped.
	 */
	protected void applyHeaderTheme(int color) {
		PreferencesActivity activity = (PreferencesActivity) getActivity();
		if (activity != null) {
			activity.setHeaderColor(color);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null) {
			activity.getSupportActionBar().setTitle(R.string.menu_general_preferences);
		}

		// The language summary is refreshed only after the system locale screen has been opened
		// from this row.
		if (languageChangePending) {
			languageChangePending = false;
			Preference p =
				findPreference("preferences_default_language");
			updateLanguageSummary(p);
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.general_preferences, rootKey);
		super.onCreatePreferences(savedInstanceState, rootKey);

		// Requires the host to be an AppCompatActivity; the delegate is kept for the theme
		// listener.
		actionBar = ((AppCompatActivity) getActivity()).getDelegate();

		// With per-app locales, the row launches the system screen. Without them, it becomes a
		// list backed by the locales from getLocales.
		if (SdkVersion.supportsAppLocales()) {
			Preference p = findPreference("preferences_default_language");
			updateLanguageSummary(p);
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						// The package: URI scopes the system locale screen to this app.
						String packageName = "package:" + getActivity().getPackageName();
						Intent intent = new Intent(
							Settings.ACTION_APP_LOCALE_SETTINGS,
							Uri.parse(packageName));
						startActivity(intent);
						// Set only once startActivity has returned. If launching throws, the flag
						// stays false and the click still counts as handled.
						languageChangePending = true;
					} catch (Exception e) {
						// ignore
					}

					return true;
				}
			});
		} else {
			ListPreference lp = (ListPreference) findPreference("preferences_default_language");
			lp.setEntries(getLanguageEntries());
			lp.setEntryValues(getLanguageValues());
			// The stored default "" matches the first value from getLanguageValues, so an unset
			// preference selects the system-default entry.
			lp.setValue(sharedPrefs.getString("preferences_default_language", ""));
			bindPreference(lp);
		}

		final ListPreference themePref = (ListPreference) findPreference("preference_app_theme");
		themePref.setEntries(getThemeEntries());
		themePref.setEntryValues(getThemeValues());
		// The theme index must fall within the two or three entries built above, because it
		// indexes both the value and the summary.
		int themeId = CalendarUtils.getThemeIndex(getActivity());
		themePref.setValueIndex(themeId);

		themePref.setSummary(themePref.getEntries()[themeId]);
		themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// These are AppCompatDelegate night-mode constants: 1 is MODE_NIGHT_NO, 2 is
				// MODE_NIGHT_YES, -1 follows the system and 3 is MODE_NIGHT_AUTO_BATTERY.
				// Returning true lets the preference save the new string.
				int val = Integer.parseInt(String.valueOf(newValue));
				themePref.setSummary(themePref.getEntries()[val]);
				switch (val) {
					case 0:
						actionBar.setLocalNightMode(1);
						break;

					case 1:
						actionBar.setLocalNightMode(2);
						break;

					case 2:
						if (SdkVersion.supportsSystemTheme()) {
							actionBar.setLocalNightMode(-1); // SYSTEM DEFAULT
						} else {
							actionBar.setLocalNightMode(3);
						}
						break;
				}

				return true;
			}
		});

		Preference paletteTheme =
			findPreference("preferences_app_palette_theme");
		paletteTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showPalettePicker();
				return true;
			}
		});

		final ColorPanelPreference p = (ColorPanelPreference) findPreference("headerA_theme");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showHeaderColorPicker(p);
				return true;
			}
		});
		// The swatch shows the colour mapped from the stored index.
		int headerStyle = sharedPrefs.getInt("headerA_theme", 0);
		int headerColor = CalendarUtils.getHeaderColor(headerStyle);
		p.setColor(headerColor);

		SwitchPreferenceCompat seamlessStylePref =
			(SwitchPreferenceCompat) findPreference("preferences_use_seamless_header_style");
		// Defaults to on. While it is on, the header colour row stays disabled.
		boolean seamlessStyle = sharedPrefs.getBoolean(seamlessStylePref.getKey(), true);
		seamlessStylePref.setChecked(seamlessStyle);
		if (seamlessStylePref.isChecked()) {
			p.setEnabled(false);
		}
		seamlessStylePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				PreferencesActivity activity = (PreferencesActivity) getActivity();
				int color;
				// On applies the Material SURFACE_2 colour to the header; off restores the colour
				// mapped from the stored header index.
				if ((boolean) newValue) {
					color = com.google.android.material.elevation.SurfaceColors.SURFACE_2.getColor(activity);
					p.setEnabled(false);
				} else {
					color = getHeaderThemeValue();
					p.setEnabled(true);
				}
				applyHeaderTheme(color);

				return true;
			}
		});

		ListPreference todayIconPref = (ListPreference) findPreference("preferences_today_icon");
		if (todayIconPref != null) {
			// Stored as an int index that serves as both the selected value and the summary, so it
			// must be within the entry count.
			int id = sharedPrefs.getInt(todayIconPref.getKey(), 0);
			todayIconPref.setValueIndex(id);
			todayIconPref.setSummary(todayIconPref.getEntries()[id]);
			bindPreference(todayIconPref);
		}

		SwitchPreferenceCompat fullScreenPref = (SwitchPreferenceCompat) findPreference("preferences_use_full_screen");
		if (fullScreenPref != null) {
			// When nothing is stored, the default depends on the platform, as reported by
			// SdkVersion.
			boolean fullScreen = sharedPrefs.getBoolean(fullScreenPref.getKey(), SdkVersion.isFullScreenByDefault());
			fullScreenPref.setChecked(fullScreen);
		}

		ListPreference startView =
			(ListPreference) findPreference("preferences_app_start_view");
		startView.setEntries(getStartViewEntries());
		startView.setEntryValues(R.array.preferences_app_startview_values);
		// The stored int is turned into a string so it matches the string entry values.
		startView.setValue(String.valueOf(CalendarUtils.getIntPreference(sharedPrefs,
			startView.getKey(), 0)));
		bindPreference(startView);

		ListPreference firstDayOfWeek =
			(ListPreference) findPreference("firstDayOfWeek");
		firstDayOfWeek.setEntries(
			getFirstDayEntries());
		firstDayOfWeek.setEntryValues(getFirstDayValues());

		// Finds the position of the stored day among the entry values. For example, a stored 7
		// gives index 1. A value not in the list falls back to index 0.
		int day = CalendarUtils.getIntPreference(sharedPrefs, firstDayOfWeek.getKey(), 1);
		int index = 0;
		for (int i = 0; i < firstDayOfWeek.getEntryValues().length; i++) {
			CharSequence dayIdEntry = firstDayOfWeek.getEntryValues()[i];
			if (dayIdEntry.equals(String.valueOf(day))) {
				index = i;
				break;
			}
		}
		firstDayOfWeek.setValueIndex(index);
		bindPreference(firstDayOfWeek);

		ListPreference weekNumberStandard =
			(ListPreference) findPreference("preferences_weeknumber_standard");
		weekNumberStandard.setEntries(com.jalvivex.calendar.common.R.array.week_number_standard);
		weekNumberStandard.setEntryValues(com.jalvivex.calendar.common.R.array.week_number_standard_values);
		// The stored int is used directly as the list position.
		weekNumberStandard.setValueIndex(sharedPrefs.getInt(weekNumberStandard.getKey(), 0));
		bindPreference(weekNumberStandard);

		SwitchPreferenceCompat twelveHour =
			(SwitchPreferenceCompat) findPreference("use24HourFormat");
		boolean is24Hour = DateFormat.is24HourFormat(getActivity());
		// A stored choice overrides the device's 24-hour setting, which is only the default.
		is24Hour = sharedPrefs.getBoolean(twelveHour.getKey(), is24Hour);
		twelveHour.setChecked(is24Hour);

		SwitchPreferenceCompat showWeek =
			(SwitchPreferenceCompat) findPreference("preferences_show_week_num");
		boolean weekNum = false;
		weekNum = sharedPrefs.getBoolean(showWeek.getKey(), weekNum);
		showWeek.setChecked(weekNum);

		SwitchPreferenceCompat auVisible =
			(SwitchPreferenceCompat) findPreference("preferences_sync_visible_calendars");
		boolean syncVisible = true; // default to true
		syncVisible = sharedPrefs.getBoolean(auVisible.getKey(), syncVisible);
		auVisible.setChecked(syncVisible);
		auVisible.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SyncSettings ss =
					SyncSettings.getInstance();
				// Updates the singleton so running code sees the change at once. Turning the
				// switch on also clears calendars-to-display both in preferences, where putString
				// with null removes the key, and in the singleton.
				ss.syncVisibleCalendars = (Boolean) newValue;
				if (ss.syncVisibleCalendars) {
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString("preferences_calendars_to_display",
						null);
					editor.apply();
					ss.calendarsToDisplay = null;
				}

				return true;
			}
		});

		SwitchPreferenceCompat useDefaultDatePickerPref =
			(SwitchPreferenceCompat) findPreference("preferences_use_default_datepicker");
		boolean useDefaultDatePicker = true;
		useDefaultDatePicker =
			sharedPrefs.getBoolean(
				useDefaultDatePickerPref.getKey(),
				useDefaultDatePicker);

		ListPreference datePickerOrientation = (ListPreference) findPreference("preferences_date_picker_orientation");
		// The orientation is stored as an int index.
		datePickerOrientation.setValueIndex(sharedPrefs.getInt("preferences_date_picker_orientation", 0));
		bindPreference(datePickerOrientation);

		// Where the platform lacks the default picker, the switch is forced off and locked, and
		// the orientation list stays editable.
		if (SdkVersion.supportsDefaultDatePicker()) {
			useDefaultDatePickerPref.setChecked(
				useDefaultDatePicker);
			datePickerOrientation.setEnabled(
				!useDefaultDatePicker);
		} else {
			useDefaultDatePickerPref.setChecked(false);
			useDefaultDatePickerPref.setEnabled(false);
			datePickerOrientation.setEnabled(true);
		}

		useDefaultDatePickerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference p = (ListPreference)
					findPreference("preferences_date_picker_orientation");
				// Orientation can be edited only while the default picker is off.
				if (!((boolean) newValue)) {
					p.setEnabled(true);
				} else {
					p.setEnabled(false);
				}
				return true;
			}
		});

		SwitchPreferenceCompat declinedPref =
			(SwitchPreferenceCompat) findPreference("preferences_hide_declined");
		boolean hideDeclined = sharedPrefs
			.getBoolean(declinedPref.getKey(), false); // default is false
		declinedPref.setChecked(hideDeclined);
		declinedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SyncSettings ss =
					SyncSettings.getInstance();
				// Only the singleton is changed here; the preference saves the value itself
				// because the listener returns true.
				ss.hideDeclined = (Boolean) newValue;
				return true;
			}
		});

		homeTimeZone = CalendarUtils.getTimeZone(getActivity(), null);
		boolean localTZ = sharedPrefs.getBoolean("preferences_home_tz_enabled", false);
		SwitchPreferenceCompat localTZPref =
			(SwitchPreferenceCompat) findPreference("preferences_home_tz_enabled");
		localTZPref.setChecked(localTZ);

		// When the switch is off, the stored home zone is shown, falling back to the device's
		// current zone; when it is on, the CalendarUtils zone is kept.
		if (!localTZ) {
			homeTimeZone = sharedPrefs.getString("preferences_home_tz",
				Time.getCurrentTimezone());
		}

		CharSequence v;
		timeZoneFormatter =
			new TimeZoneFormatter(getActivity());
		v = timeZoneFormatter.formatDisplayName(
			getActivity(),
			homeTimeZone,
			System.currentTimeMillis(),
			false);

		Preference homeTzPref = findPreference("preferences_home_tz");
		homeTzPref.setSummary(v);
		homeTzPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showTimeZonePicker();
				return true;
			}
		});

		SwitchPreferenceCompat showLunarDates =
			(SwitchPreferenceCompat) findPreference("preferences_show_lunar_dates");
		boolean lunar = sharedPrefs
			.getBoolean(showLunarDates.getKey(), false); // default is false
		showLunarDates.setChecked(lunar);

		ListPreference shortcutMenuPref =
			(ListPreference) findPreference("defaultShortcutMenu");
		if (shortcutMenuPref != null) {
			// As with the shake option below, the stored int must be a valid index for both the
			// value and the summary.
			int shortcutMenu = CalendarUtils.getIntPreference(sharedPrefs,
				shortcutMenuPref.getKey(), 0);
			shortcutMenuPref.setValueIndex(shortcutMenu);
			shortcutMenuPref.setSummary(shortcutMenuPref.getEntries()[shortcutMenu]);
			bindPreference(shortcutMenuPref);
		}

		ListPreference shakePref = (ListPreference) findPreference("defaultShakeOption");
		if (shakePref != null) {
			int shakeOption = CalendarUtils.getIntPreference(sharedPrefs,
				shakePref.getKey(), 0);
			shakePref.setValueIndex(shakeOption);
			shakePref.setSummary(shakePref.getEntries()[shakeOption]);
			bindPreference(shakePref);
		}

		findPreference("preferences_widgets").setOnPreferenceClickListener(
			new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					showWidgetsDialog();
					return true;
				}
			});

		SwitchPreferenceCompat changelogPref =
			(SwitchPreferenceCompat) findPreference("preferences_changelog_subscription");
		boolean changelog = sharedPrefs
			.getBoolean(changelogPref.getKey(), true);
		changelogPref.setChecked(changelog);

		// Runs clearSearchHistory at once, without asking for confirmation.
		findPreference("preferences_clear_search_history").setOnPreferenceClickListener(
			new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					clearSearchHistory();
					return true;
				}
			});
	}

	/**
	 * Depends on timeZoneFormatter, which onCreatePreferences creates.
	 */
	@Override
	public void onTimeZoneSet(com.android.timezonepicker.TimeZoneInfo tzd) {
		// tzd.mTzId is the zone picked. It updates the summary and is saved through
		// CalendarUtils.setTimeZone.
		CharSequence v = timeZoneFormatter.formatDisplayName(
			getActivity(),
			tzd.mTzId,
			System.currentTimeMillis(),
			false);
		Preference p = findPreference("preferences_home_tz");
		p.setSummary(v);
		CalendarUtils.setTimeZone(
			getActivity(), tzd.mTzId);
	}

	/**
	 * Every other preference falls through to the base class's dialog handling.
	 */
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// With per-app locales the language row opens the system's screen alone, not its list.
		if (!SdkVersion.supportsAppLocales() || !"preferences_default_language".equals(preference.getKey())) {
			super.onDisplayPreferenceDialog(preference);
		}
	}

	/**
	 * Empty override: this screen adds nothing when a preference is bound.
	 */
	@Override
	protected void onPreferenceBound(Preference preference) {

	}

	/**
	 * DATABASE_MODE_QUERIES and the app's search authority address the recent-queries store, and
	 * clearHistory removes every saved query before the toast confirms it.
	 */
	protected void clearSearchHistory() {
		SearchRecentSuggestions suggestions =
			new SearchRecentSuggestions(getActivity(),
				CalendarUtils.getSearchAuthority(getActivity()),
				SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		suggestions.clearHistory();
		Toast.makeText(getActivity(), R.string.search_history_cleared,
			Toast.LENGTH_SHORT).show();
	}

	/**
	 * Maps the stored header index to its colour, the same way the header swatch is set up.
	 */
	protected int getHeaderThemeValue() {
		int headerStyle = sharedPrefs.getInt("headerA_theme", 0);
		int headerColor = CalendarUtils.getHeaderColor(headerStyle);
		return headerColor;
	}

	/**
	 * Entry 0 is the system-default label, and buttons_list fills the entries from index 1 on, so
	 * that array can hold at most five items.
	 */
	protected CharSequence[] getStartViewEntries() {
		if (startViewEntries == null) {
			startViewEntries = new CharSequence[6];
			String[] systemDefaultLabel = getResources().getStringArray(R.array.visibility);

			startViewEntries[0] = systemDefaultLabel[0];
			String[] buttonsLabels = getResources().getStringArray(R.array.buttons_list);

			for (int i = 0; i < buttonsLabels.length; i++) {
				startViewEntries[i + 1] = buttonsLabels[i];
			}

			initCustomViewLabels();
			// Entry 4 shows the label of the selected custom view type
			int customIndex = CalendarUtils.getIntPreference(sharedPrefs, "preference_customViewTypeIndex", 6);
			// With the default index of 6, this is the weeks label filled with 2 from
			// initCustomViewLabels.
			startViewEntries[4] = customViewLabels[customIndex];
		}

		return startViewEntries;
	}

	/**
	 * Carries the package manager and the dialog's own enabled and disabled lists, passed by
	 * reference, to the background task.
	 */
	private class ComponentState {
		public PackageManager packageManager;
		public List enabledComponents;
		public List disabledComponents;
	}
}
