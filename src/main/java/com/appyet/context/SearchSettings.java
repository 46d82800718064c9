/*
 * Returns the search mode straight from the metadata settings on each call. Nothing is stored or
 * checked here, so values other than 1 and 2 pass through unchanged.
 */
package com.appyet.context;

public class SearchSettings {
    private final ApplicationContext appContext;

    public SearchSettings(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** 1: search in the toolbar menu; 2: the search box in the app bar. */
    public int getSearchMode() {
        return appContext.metadata.MetadataSetting.SearchMode;
    }
}
