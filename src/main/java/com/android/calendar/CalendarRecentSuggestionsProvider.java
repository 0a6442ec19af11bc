package com.android.calendar;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent searches (such as the places searched on the map) that search views offer as
 * suggestions, under the authority CalendarUtils.getSearchAuthority names.
 */
public class CalendarRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {

    @Override
    public boolean onCreate() {
        setupSuggestions(CalendarUtils.getSearchAuthority(getContext()), DATABASE_MODE_QUERIES);
        return super.onCreate();
    }
}
