/*
 * Plain fields filled by Gson; the feed and query lists point to their modules through their
 * ModuleId values.
 */
package com.appyet.metadata;

import java.util.List;

/**
 * The app's configuration, read with Gson from assets/metadata.json: its settings, theme, modules,
 * their feeds and the stored queries of FeedQuery modules.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
}
