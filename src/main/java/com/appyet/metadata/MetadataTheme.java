/*
 * Theme settings from the metadata; colours are kept as the strings given.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public boolean IsDarkTheme;
}
