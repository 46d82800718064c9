/*
 * Looks up a forum module's metadata entry by matching Guids and returns its source URL or icon
 * URL, or null when no entry matches. It also records which module is on screen.
 */
package com.appyet.context;

import com.appyet.metadata.MetadataModule;

import app.data.forum.ForumModule;

/** Settings of the modules as the metadata gives them. */
public class ModuleSettings {
    private final ApplicationContext appContext;
    /** The module whose screen is showing. */
    public long currentModuleId;

    public ModuleSettings(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void setCurrentModule(long moduleId) {
        currentModuleId = moduleId;
    }

    /** The forum's XML-RPC endpoint. */
    public String getSourceUrl(ForumModule module) {
        MetadataModule m = find(module);
        return m == null ? null : m.SourceUrl;
    }

    public String getIconUrl(ForumModule module) {
        MetadataModule m = find(module);
        return m == null ? null : m.IconUrl;
    }

    private MetadataModule find(ForumModule module) {
        // A linear scan on every call; the first entry whose Guid equals the module's guid wins.
        // equals is called on the metadata entry's Guid, so every metadata module must have one.
        for (MetadataModule m : appContext.metadata.MetadataModules) {
            if (m.Guid.equals(module.guid)) {
                return m;
            }
        }
        return null;
    }
}
