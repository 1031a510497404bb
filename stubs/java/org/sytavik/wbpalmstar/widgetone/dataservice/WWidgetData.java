package org.sytavik.wbpalmstar.widgetone.dataservice;

/**
 * Stand-in for the engine's data of a widget (an HTML5 app it shows): its id, key, version, type
 * (0 is the main widget) and folder, and what the EMM server disabled in it, kept as arrays.
 */
public class WWidgetData {
    public String m_appId;
    public String m_appkey;
    public String m_ver;
    public int m_wgtType;
    public String m_widgetPath;
    public String[] disablePlugins;
    public String[] disableRootWindows;
    public String[] disableSonWindows;
}
