package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;

/**
 * The main widget's audit report thread: the same collect and upload loop as a sub widget's.
 */
public class AnalyticsThread extends SubWidgetAnalyticsThread {

    /**
     * appId to the events the host counted, by event name.
     */
    public static final Map<String, HashMap<String, Event>> sEventMap = new HashMap<String, HashMap<String, Event>>();

    public AnalyticsThread(Context context, WWidgetDataPlugin data, int strategy) {
        // The superclass takes data before context.
        super(data, context, strategy);
    }
}
