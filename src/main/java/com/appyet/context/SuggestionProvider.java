/*
 * Registers with SearchRecentSuggestionsProvider under a fixed authority in query-only mode. Each
 * saved suggestion is therefore the query text alone, with no second line.
 */
package com.appyet.context;

import android.content.SearchRecentSuggestionsProvider;

/** Recent article searches, offered as suggestions by the search view. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.usa.latest.news.suggestion.provider";

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
