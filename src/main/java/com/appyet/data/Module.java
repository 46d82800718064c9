/*
 * One row of the modules table, made of plain fields with no logic. Type is a free string rather
 * than an enum, so an unknown value is stored unchanged and the code that reads it decides what to
 * do. JsonData carries the module's extra settings as text, and IsActive starts true.
 */
package com.appyet.data;

/**
 * A navigation entry of the app: a feed list (Feed, FeedGroup, FeedQuery, Media) or a forum
 * (Forum), seeded from the metadata.
 */
public class Module {
    private Long ModuleId;
    private String Guid;
    private String Name;
    private String Type;
    private String Layout;
    private String JsonData;
    private boolean IsActive = true;

    public Long getModuleId() { return ModuleId; }
    public void setModuleId(Long moduleId) { ModuleId = moduleId; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getName() { return Name; }
    public void setName(String name) { Name = name; }
    public String getType() { return Type; }
    public void setType(String type) { Type = type; }
    public String getLayout() { return Layout; }
    public void setLayout(String layout) { Layout = layout; }
    public String getJsonData() { return JsonData; }
    public void setJsonData(String jsonData) { JsonData = jsonData; }
    public boolean getIsActive() { return IsActive; }
    public void setIsActive(boolean isActive) { IsActive = isActive; }
}
