/*
 * App-wide switches from the metadata; fields missing from the JSON keep their Java defaults, so
 * SearchMode falls back to 1 and the booleans to false.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    /** 1: search in the toolbar menu; 2: the search box in the app bar. */
    public int SearchMode = 1;
    public String DefaultLayout;
    /** A language tag such as "en"; empty for the device's. */
    public String Language;
    public boolean IsPlaceholdersDisabled;
}
