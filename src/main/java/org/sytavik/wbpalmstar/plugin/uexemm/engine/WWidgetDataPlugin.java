package org.sytavik.wbpalmstar.plugin.uexemm.engine;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The plugin's copy of the engine's widget data. The engine keeps its disabled plugins and windows
 * either as arrays or as lists; the list forms are here.
 */
public class WWidgetDataPlugin extends WWidgetData {
    /**
     * These lists start empty rather than null, so callers can add to them or iterate without a
     * check.
     */
    public List<String> disablePluginsList = new ArrayList<String>();
    public List<String> disableRootWindowsList = new ArrayList<String>();
    public List<String> disableSonWindowsList = new ArrayList<String>();
}
