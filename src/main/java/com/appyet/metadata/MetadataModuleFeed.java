/*
 * A feed entry of the metadata, tied to its module by ModuleId.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
