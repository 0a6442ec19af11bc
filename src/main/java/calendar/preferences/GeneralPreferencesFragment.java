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
import settings.SyncSettings;
import header.HeaderColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GeneralPreferencesFragment extends BasePreferencesFragment
	implements com.android.timezonepicker.d_2.a_2 {
	protected TimeZoneFormatter timeZoneFormatter;
	protected String homeTimeZone;
	protected String[] themeNames = null;
	protected CharSequence[] startViewEntries = null;
	protected String[] customViewLabels = null;
	protected int[] customViewValues = null;
	private AppCompatDelegate actionBar;
	private boolean languageChangePending = false;
	private ColorPaletteDialog palettePickerDialog = null;
	private com.android.colorpicker.a_2 headerColorPicker;
	private List supportedLocales;

	private static class ComponentToggleTask
		extends AsyncTask {

		/**
		 * Only the first state object is used. Components are enabled first, then disabled,
		 * without killing the app process.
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

			return null;
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			// Runs on the task's worker thread, so package-manager calls stay off the main thread.
			return this.toggleComponents((ComponentState[]) objects);
		}
	}

	private CharSequence[] getThemeValues() {
		String[] t = null;
		// Values are index strings "0" to "n-1", with a third only when auto theme is supported.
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
		if (SdkVersion.supportsAppLocales() && preference != null) {
			LocaleManager localeManager = o0().getSystemService(LocaleManager.class);
			LocaleList appLocales = localeManager.getApplicationLocales();
			if (appLocales != null && appLocales.size() > 0) {
				// Only the first of the app locales is shown.
				Locale locale = appLocales.get(0);
				preference.y0(locale.getDisplayLanguage());
			} else {
				preference.y0(W0(R.string.system_default));
			}
		}
	}

	private CharSequence[] getLanguageValues() {
		List<Locale> locales = getLocales();
		CharSequence[] values = new CharSequence[locales.size() + 1];
		// Slot 0 pairs with the system-default entry, so every locale sits one place higher, e.g.
		// nine locales give ten values.
		values[0] = "";
		for (int i = 0; i < locales.size(); i++) {
			values[i + 1] = locales.get(i).getLanguage();
		}
		return values;
	}

	private CharSequence[] getLanguageEntries() {
		List<Locale> locales = getLocales();
		CharSequence[] entries = new CharSequence[locales.size() + 1];
		String[] systemDefaultLabel = Q0().getStringArray(R.array.visibility);
		entries[0] = systemDefaultLabel[0];

		for (int i = 0; i < locales.size(); i++) {
			Locale locale = locales.get(i);
			// Each language is named in its own language, so the list reads the same whatever the
			// current locale.
			entries[i + 1] = locales.get(i).getDisplayLanguage(locale);
		}

		return entries;
	}

	private CharSequence[] getFirstDayEntries() {
		CharSequence[] entries = new CharSequence[3];

		CharSequence[] days = getFirstDayValues();
		for (int i = 0; i < days.length; i++) {
			entries[i] = DateHelper.getDayOfWeekLabel(
				Integer.parseInt(String.valueOf(days[i])), false);
		}

		return entries;
	}

	private CharSequence[] getFirstDayValues() {
		// Order sets list order. getFirstDayEntries sizes its array to exactly three, so both must
		// change together.
		return new String[]{"2", "7", "1"};
	}

	private List getLocales() {
		// Built once and cached; list order sets the order of language entries and values.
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

	private CharSequence[] getThemeEntries() {
		themeNames = Q0().getStringArray(R.array.app_themes);
		String[] t = null;
		if (SdkVersion.supportsAutoTheme()) {
			t = new String[3];
		} else {
			t = new String[2];
		}
		for (int i = 0; i < t.length; i++) {
			t[i] = themeNames[i];
		}

		// The third slot exists only when the array was sized to 3 above; the system-default label
		// replaces the third theme name.
		if (SdkVersion.supportsSystemTheme()) {
			t[2] = W0(R.string.system_default);
		}

		return t;
	}

	protected void initCustomViewLabels() {
		if (customViewLabels == null) {
			customViewLabels = new String[9];

			Resources res = Q0();
			String day = res.getQuantityString(R.plurals.Ndays, 2);
			String week = res.getQuantityString(R.plurals.Nweeks, 2);

			int date = 2;
			int neek = 2;
			// Nine labels from the plural form for quantity 2: i = 0..5 gives 2..7 days, and i =
			// 6..8 gives 2..4 weeks.
			for (int i = 0; i < 9; i++) {
				if (i <= 5) {
					customViewLabels[i] = String.format(day, date++);
				} else {
					customViewLabels[i] = String.format(week, neek++);
				}
			}

			// The values load under the same null check as the labels, so both are filled once,
			// together.
			customViewValues = Q0().getIntArray(R.array.custom_view_values);
		}
	}

	protected void showWidgetsDialog() {
		Handler handler = new Handler();
		final Activity host = o0();

		handler.post(new Runnable() {
			public void run() {
				if (host == null) {
					return;
				}

				// Work runs in a posted Runnable; the host is captured before posting and checked
				// again when it runs.
				final List<ComponentEntry> components =
					CalendarUtils.getWidgetComponents(host);

				final int size = components.size();
				String[] names = new String[components.size()];
				boolean[] enabledStates = new boolean[size];

				final Map enabledComponentsMap =
					CalendarUtils.getWidgetEnabledStates(host, components);

				final List<ComponentName> enabled = new ArrayList<>();
				final List<ComponentName> disabled = new ArrayList<>();

				for (int i = 0; i < size; i++) {
					names[i] = ((ComponentEntry) components.get(i)).label;
					// The state map is keyed by list position, not by component name.
					boolean v = (boolean) enabledComponentsMap.get(i);
					if (v) {
						enabled.add(((ComponentEntry) components.get(i)).componentName);
					} else {
						disabled.add(((ComponentEntry) components.get(i)).componentName);
					}
					enabledStates[i] = v;
				}

				b4.b_2 builder =
					new b4.b_2(o0());
				builder.y(W0(R.string.widget_settings));
				builder.k(names, enabledStates,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog,
							int which, boolean isChecked) {

							ComponentName componentName =
								((ComponentEntry) components.get(which)).componentName;

							// Each toggle moves the component between the two lists, so it always
							// sits in exactly one of them.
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

				builder.U(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ComponentState componentState =
								new ComponentState();

							componentState.packageManager =
								host.getPackageManager();
							componentState.enabledComponents = enabled;
							componentState.disabledComponents = disabled;

							// Only OK applies changes; Cancel or a touch outside discards the
							// edited lists.
							new ComponentToggleTask().execute(new ComponentState[]{componentState});
						}
					});

				builder.N(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

				Dialog dialog = builder.a();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
	}

	protected void showPalettePicker() {
		ArrayList paletteColors = (ArrayList) ThemeColors.getPaletteColors(o0());
		int columns = 2;
		// Check if the device is a tablet
		if (Q0().getBoolean(R.bool.tablet_config)) {
			// Tablets use one column, other devices two.
			columns = 1;
		}
		if (palettePickerDialog == null) {
			int currColor = AppUtils.getPaletteThemeFromPrefs(sharedPrefs);
			palettePickerDialog =
				(ColorPaletteDialog) ColorPaletteDialog.newInstance(
					com.jalvivex.calendar.common.R.string.theme_palette_title,
					paletteColors, currColor, 4, columns);
			palettePickerDialog.setOnPaletteSelectedListener(
				new ColorPalettePickerSwatch.OnPaletteSelectedListener() {
					@Override
					public void onColorSelected(int color) {
						SharedPreferences.Editor editor = sharedPrefs.edit();
						editor.putInt("preferences_app_palette_theme", color);
						editor.apply();
						// Clearing the dialog after a pick makes the next open rebuild it with the
						// saved palette. A dialog closed without a pick is reused.
						palettePickerDialog = null;
					}
				}
			);
		}
		FragmentManager fragmentManager = o0().n0();
		fragmentManager.e0();
		if (!palettePickerDialog.e1()) {
			palettePickerDialog.i3(fragmentManager, "ColorPalettePickerDialog");
		}
	}

	protected void showHeaderColorPicker(Preference preference) {
		int currColor = CalendarUtils.getHeaderColor(
			sharedPrefs.getInt("headerA_theme", 0));
		int columns = 2;
		// Check if the device is a tablet
		if (isTablet) {
			columns = 1;
		}

		ColorPanelPreference p = (ColorPanelPreference) preference;
		// The picker is built once and kept. Later calls only refresh its colours and current
		// selection, and its listener keeps the preference from the first call.
		if (headerColorPicker == null) {
			headerColorPicker = com.android.colorpicker.a_2.l3(
				R.string.widget_header_style,
				HeaderColors.colors,
				currColor, 4, columns);
			headerColorPicker.r3(new ColorPickerSwatch.a_2() {
				@Override
				public void d(int color) {
					// Stored as an index into HeaderColors.colors, not as a colour. A colour not
					// in the table stores index 0.
					int index = 0;
					for (int i = 0; i < HeaderColors.colors.length; i++) {
						if (HeaderColors.colors[i] == color) {
							index = i;
							break;
						}
					}

					p.setColor(color);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putInt(p.p(), index);
					editor.apply();
					applyHeaderTheme(color);
				}
			});
		} else {
			headerColorPicker.p3(HeaderColors.colors, currColor);
		}

		FragmentManager fragmentManager = C0();
		fragmentManager.e0();
		if (!headerColorPicker.e1()) {
			headerColorPicker.i3(fragmentManager, "ColorPickerDialog");
		}
	}

	protected void showTimeZonePicker() {
		FragmentActivity context = o0();
		if (context == null) {
			return;
		}

		Bundle b = new Bundle();
		b.putLong("bundle_event_start_time",
			System.currentTimeMillis());
		String androidTz = CalendarUtils.getTimeZone(context, null);
		b.putString("bundle_event_time_zone", androidTz);

		FragmentManager fm = o0().n0();
		com.android.timezonepicker.d_2 tzd = (com.android.timezonepicker.d_2) fm
			.i0("TimeZonePicker");
		// Any picker already under this tag is handled first, so only one picker with the current
		// zone is shown.
		if (tzd != null) {
			tzd.U2();
		}
		tzd = new com.android.timezonepicker.d_2();
		tzd.E2(b);
		tzd.j3(this);
		tzd.i3(fm, "TimeZonePicker");
	}

	protected void applyHeaderTheme(int color) {
		PreferencesActivity activity = (PreferencesActivity) o0();
		if (activity != null) {
			activity.setHeaderColor(color);
		}
	}

	@Override
	public void Q1() {
		super.Q1();
		AppCompatActivity activity = (AppCompatActivity) o0();
		if (activity != null) {
			activity.z0().B(R.string.menu_general_preferences);
		}

		if (languageChangePending) {
			languageChangePending = false;
			Preference p =
				D("preferences_default_language");
			updateLanguageSummary(p);
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		h3(R.xml.general_preferences, rootKey);
		super.onCreatePreferences(savedInstanceState, rootKey);

		actionBar = ((AppCompatActivity) o0()).y0();

		if (SdkVersion.supportsAppLocales()) {
			Preference p = D("preferences_default_language");
			updateLanguageSummary(p);
			p.w0(new Preference.d_2() {
				@Override
				public boolean A(Preference preference) {
					try {
						String packageName = "package:" + o0().getPackageName();
						Intent intent = new Intent(
							Settings.ACTION_APP_LOCALE_SETTINGS,
							Uri.parse(packageName));
						N2(intent);
						// Set after the settings screen starts, so the summary is refreshed once
						// when this fragment comes back.
						languageChangePending = true;
					} catch (Exception e) {
						// ignore
					}

					return true;
				}
			});
		} else {
			ListPreference lp = (ListPreference) D("preferences_default_language");
			lp.V0(getLanguageEntries());
			lp.X0(getLanguageValues());
			// Without per-app locales the choice lives in this preference, empty by default.
			lp.Y0(sharedPrefs.getString("preferences_default_language", ""));
			bindPreference(lp);
		}

		final ListPreference themePref = (ListPreference) D("preference_app_theme");
		themePref.V0(getThemeEntries());
		themePref.X0(getThemeValues());
		int themeId = CalendarUtils.getThemeIndex(o0());
		// The theme index picks both the selection and the summary, so it must be below the number
		// of entries.
		themePref.Z0(themeId);

		themePref.y0(themePref.P0()[themeId]);
		themePref.v0(new Preference.c_2() {
			public boolean a(Preference preference, Object newValue) {
				// The new value is the index string from getThemeValues, so 0, 1 and 2 follow the
				// order of the theme entries.
				int val = Integer.parseInt(String.valueOf(newValue));
				themePref.y0(themePref.P0()[val]);
				switch (val) {
					case 0:
						actionBar.V(1);
						break;

					case 1:
						actionBar.V(2);
						break;

					case 2:
						if (SdkVersion.supportsSystemTheme()) {
							actionBar.V(-1); // SYSTEM DEFAULT
						} else {
							actionBar.V(3);
						}
						break;
				}

				return true;
			}
		});

		Preference paletteTheme =
			D("preferences_app_palette_theme");
		paletteTheme.w0(new Preference.d_2() {
			@Override
			public boolean A(Preference preference) {
				showPalettePicker();
				return true;
			}
		});

		final ColorPanelPreference p = (ColorPanelPreference) D("headerA_theme");
		p.w0(new Preference.d_2() {
			@Override
			public boolean A(Preference preference) {
				showHeaderColorPicker(p);
				return true;
			}
		});
		int headerStyle = sharedPrefs.getInt("headerA_theme", 0);
		int headerColor = CalendarUtils.getHeaderColor(headerStyle);
		p.setColor(headerColor);

		SwitchPreferenceCompat seamlessStylePref =
			(SwitchPreferenceCompat) D("preferences_use_seamless_header_style");
		// Seamless style is on by default, and while it is on the header colour preference is
		// disabled.
		boolean seamlessStyle = sharedPrefs.getBoolean(seamlessStylePref.p(), true);
		seamlessStylePref.J0(seamlessStyle);
		if (seamlessStylePref.I0()) {
			p.n0(false);
		}
		seamlessStylePref.v0(new Preference.c_2() {
			@Override
			public boolean a(Preference preference, Object newValue) {
				PreferencesActivity activity = (PreferencesActivity) o0();
				int color;
				// Turning seamless on applies the surface colour, and turning it off brings back
				// the saved header colour.
				if ((boolean) newValue) {
					color = d4.b_2.SURFACE_2.a(activity);
					p.n0(false);
				} else {
					color = getHeaderThemeValue();
					p.n0(true);
				}
				applyHeaderTheme(color);

				return true;
			}
		});

		ListPreference todayIconPref = (ListPreference) D("preferences_today_icon");
		if (todayIconPref != null) {
			int id = sharedPrefs.getInt(todayIconPref.p(), 0);
			todayIconPref.Z0(id);
			// The stored int is used directly as an entry index, so it must be within range.
			todayIconPref.y0(todayIconPref.P0()[id]);
			bindPreference(todayIconPref);
		}

		SwitchPreferenceCompat fullScreenPref = (SwitchPreferenceCompat) D("preferences_use_full_screen");
		if (fullScreenPref != null) {
			boolean fullScreen = sharedPrefs.getBoolean(fullScreenPref.p(), SdkVersion.isFullScreenByDefault());
			fullScreenPref.J0(fullScreen);
		}

		ListPreference startView =
			(ListPreference) D("preferences_app_start_view");
		// Entries are built in code but values come from a resource, so both must have six items.
		startView.V0(getStartViewEntries());
		startView.W0(R.array.preferences_app_startview_values);
		startView.Z0(CalendarUtils.getIntPreference(sharedPrefs,
			startView.p(), 0));
		bindPreference(startView);

		ListPreference firstDayOfWeek =
			(ListPreference) D("firstDayOfWeek");
		firstDayOfWeek.V0(
			getFirstDayEntries());
		firstDayOfWeek.X0(getFirstDayValues());

		// The stored day defaults to 1. Its list position is found by string match, e.g. stored 7
		// gives position 1. A value not in the list selects position 0.
		int day = CalendarUtils.getIntPreference(sharedPrefs, firstDayOfWeek.p(), 1);
		int index = 0;
		for (int i = 0; i < firstDayOfWeek.R0().length; i++) {
			CharSequence dayIdEntry = firstDayOfWeek.R0()[i];
			if (dayIdEntry.equals(String.valueOf(day))) {
				index = i;
				break;
			}
		}
		firstDayOfWeek.Z0(index);
		bindPreference(firstDayOfWeek);

		ListPreference weekNumberStandard =
			(ListPreference) D("preferences_weeknumber_standard");
		weekNumberStandard.U0(com.jalvivex.calendar.common.R.array.week_number_standard);
		weekNumberStandard.W0(com.jalvivex.calendar.common.R.array.week_number_standard_values);
		weekNumberStandard.Z0(sharedPrefs.getInt(weekNumberStandard.p(), 0));
		bindPreference(weekNumberStandard);

		SwitchPreferenceCompat twelveHour =
			(SwitchPreferenceCompat) D("use24HourFormat");
		boolean is24Hour = DateFormat.is24HourFormat(o0());
		// The key says 24-hour; the system setting is used when nothing is stored.
		is24Hour = sharedPrefs.getBoolean(twelveHour.p(), is24Hour);
		twelveHour.J0(is24Hour);

		SwitchPreferenceCompat showWeek =
			(SwitchPreferenceCompat) D("preferences_show_week_num");
		boolean weekNum = false;
		weekNum = sharedPrefs.getBoolean(showWeek.p(), weekNum);
		showWeek.J0(weekNum);

		SwitchPreferenceCompat auVisible =
			(SwitchPreferenceCompat) D("preferences_sync_visible_calendars");
		boolean syncVisible = true; // default to true
		syncVisible = sharedPrefs.getBoolean(auVisible.p(), syncVisible);
		auVisible.J0(syncVisible);
		auVisible.v0(new Preference.c_2() {
			@Override
			public boolean a(Preference preference, Object newValue) {
				SyncSettings ss =
					SyncSettings.getInstance();
				ss.syncVisibleCalendars = (Boolean) newValue;
				// Turning this on clears the explicit calendar list, both stored and in memory.
				// Turning it off leaves the list as it is.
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
			(SwitchPreferenceCompat) D("preferences_use_default_datepicker");
		boolean useDefaultDatePicker = true;
		useDefaultDatePicker =
			sharedPrefs.getBoolean(
				useDefaultDatePickerPref.p(),
				useDefaultDatePicker);

		ListPreference datePickerOrientation = (ListPreference) D("preferences_date_picker_orientation");
		datePickerOrientation.Z0(sharedPrefs.getInt("preferences_date_picker_orientation", 0));
		bindPreference(datePickerOrientation);

		// Without default picker support the switch is forced off and disabled, and orientation
		// stays editable. Otherwise orientation is editable only while the default picker is off.
		if (SdkVersion.supportsDefaultDatePicker()) {
			useDefaultDatePickerPref.J0(
				useDefaultDatePicker);
			datePickerOrientation.n0(
				!useDefaultDatePicker);
		} else {
			useDefaultDatePickerPref.J0(false);
			useDefaultDatePickerPref.n0(false);
			datePickerOrientation.n0(true);
		}

		useDefaultDatePickerPref.v0(new Preference.c_2() {
			@Override
			public boolean a(Preference preference, Object newValue) {
				ListPreference p = (ListPreference)
					D("preferences_date_picker_orientation");
				if (!((boolean) newValue)) {
					p.n0(true);
				} else {
					p.n0(false);
				}
				return true;
			}
		});

		SwitchPreferenceCompat declinedPref =
			(SwitchPreferenceCompat) D("preferences_hide_declined");
		boolean hideDeclined = sharedPrefs
			.getBoolean(declinedPref.p(), false); // default is false
		declinedPref.J0(hideDeclined);
		declinedPref.v0(new Preference.c_2() {
			@Override
			public boolean a(Preference preference, Object newValue) {
				SyncSettings ss =
					SyncSettings.getInstance();
				ss.hideDeclined = (Boolean) newValue;
				return true;
			}
		});

		homeTimeZone = CalendarUtils.getTimeZone(o0(), null);
		boolean localTZ = sharedPrefs.getBoolean("preferences_home_tz_enabled", false);
		SwitchPreferenceCompat localTZPref =
			(SwitchPreferenceCompat) D("preferences_home_tz_enabled");
		localTZPref.J0(localTZ);

		// When the home zone is off, the summary shows the stored home zone, or the device zone if
		// none is stored.
		if (!localTZ) {
			homeTimeZone = sharedPrefs.getString("preferences_home_tz",
				Time.getCurrentTimezone());
		}

		CharSequence v;
		// The formatter is kept in a field because the picker callback uses it again.
		timeZoneFormatter =
			new TimeZoneFormatter(o0());
		v = timeZoneFormatter.format(
			o0(),
			homeTimeZone,
			System.currentTimeMillis(),
			false);

		Preference homeTzPref = D("preferences_home_tz");
		homeTzPref.y0(v);
		homeTzPref.w0(new Preference.d_2() {
			@Override
			public boolean A(Preference preference) {
				showTimeZonePicker();
				return true;
			}
		});

		SwitchPreferenceCompat showLunarDates =
			(SwitchPreferenceCompat) D("preferences_show_lunar_dates");
		boolean lunar = sharedPrefs
			.getBoolean(showLunarDates.p(), false); // default is false
		showLunarDates.J0(lunar);

		ListPreference shortcutMenuPref =
			(ListPreference) D("defaultShortcutMenu");
		if (shortcutMenuPref != null) {
			int shortcutMenu = CalendarUtils.getIntPreference(sharedPrefs,
				shortcutMenuPref.p(), 0);
			shortcutMenuPref.Z0(shortcutMenu);
			// The stored int indexes the entries directly, so it must be within range.
			shortcutMenuPref.y0(shortcutMenuPref.P0()[shortcutMenu]);
			bindPreference(shortcutMenuPref);
		}

		ListPreference shakePref = (ListPreference) D("defaultShakeOption");
		if (shakePref != null) {
			int shakeOption = CalendarUtils.getIntPreference(sharedPrefs,
				shakePref.p(), 0);
			shakePref.Z0(shakeOption);
			// The stored int indexes the entries directly, so it must be within range.
			shakePref.y0(shakePref.P0()[shakeOption]);
			bindPreference(shakePref);
		}

		D("preferences_widgets").w0(
			new Preference.d_2() {
				public boolean A(Preference preference) {
					showWidgetsDialog();
					return true;
				}
			});

		SwitchPreferenceCompat changelogPref =
			(SwitchPreferenceCompat) D("preferences_changelog_subscription");
		boolean changelog = sharedPrefs
			.getBoolean(changelogPref.p(), true);
		changelogPref.J0(changelog);

		D("preferences_clear_search_history").w0(
			new Preference.d_2() {
				public boolean A(Preference preference) {
					clearSearchHistory();
					return true;
				}
			});
	}

	@Override
	public void b(com.android.timezonepicker.c_2 tzd) {
		// tzd.n is the zone picked. It updates the summary and is saved through
		// CalendarUtils.setTimeZone.
		CharSequence v = timeZoneFormatter.format(
			o0(),
			tzd.n,
			System.currentTimeMillis(),
			false);
		Preference p = D("preferences_home_tz");
		p.y0(v);
		CalendarUtils.setTimeZone(
			o0(), tzd.n);
	}

	@Override
	protected void onPreferenceBound(Preference preference) {

	}

	protected void clearSearchHistory() {
		// The authority and mode must match the ones the suggestions provider was set up with.
		SearchRecentSuggestions suggestions =
			new SearchRecentSuggestions(o0(),
				CalendarUtils.getSearchAuthority(o0()),
				SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		suggestions.clearHistory();
		Toast.makeText(o0(), R.string.search_history_cleared,
			Toast.LENGTH_SHORT).show();
	}

	protected int getHeaderThemeValue() {
		int headerStyle = sharedPrefs.getInt("headerA_theme", 0);
		int headerColor = CalendarUtils.getHeaderColor(headerStyle);
		return headerColor;
	}

	protected CharSequence[] getStartViewEntries() {
		if (startViewEntries == null) {
			// Six slots: slot 0 is the system-default label and the button labels fill from slot
			// 1, so buttons_list may hold at most five items. The list is cached, so a later
			// custom-view change shows only after the fragment is rebuilt.
			startViewEntries = new CharSequence[6];
			String[] systemDefaultLabel = Q0().getStringArray(R.array.visibility);

			startViewEntries[0] = systemDefaultLabel[0];
			String[] buttonsLabels = Q0().getStringArray(R.array.buttons_list);

			for (int i = 0; i < buttonsLabels.length; i++) {
				startViewEntries[i + 1] = buttonsLabels[i];
			}

			initCustomViewLabels();
			// Entry 4 shows the label of the selected custom view type
			int customIndex = CalendarUtils.getIntPreference(sharedPrefs, "preference_customViewTypeIndex", 6);
			// Slot 4 of the start-view list is replaced by the label of the chosen custom view.
			// The stored index must lie in 0..8; the default 6 gives the "2 weeks" label.
			startViewEntries[4] = customViewLabels[customIndex];
		}

		return startViewEntries;
	}

	private class ComponentState {
		public PackageManager packageManager;
		public List enabledComponents;
		public List disabledComponents;
	}
}
