package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Stand-in for the hybrid-app engine's plugin base class (the engine itself is not part of this
 * project). The engine creates a plugin for a page with the Activity and the widget's data, runs
 * the scripts the plugin sends back in that page, calls clean() when the page goes (destroy), and finishes
 * sub widgets. Here the page is a queue of the scripts it was sent, and finishing a widget is
 * recorded.
 */
public abstract class EUExBase {

    protected final Context mContext;
    protected final WWidgetData mWidgetData;

    /**
     * The scripts sent to the page, in order.
     */
    public final BlockingQueue<String> page = new LinkedBlockingQueue<String>();

    /**
     * "appId: result" of each widget finished through finishWidget.
     */
    public final List<String> finishedWidgets = new CopyOnWriteArrayList<String>();

    public EUExBase(Context context, WWidgetData widgetData) {
        mContext = context;
        mWidgetData = widgetData;
    }

    public WWidgetData getWidgetData() {
        return mWidgetData;
    }

    /**
     * Runs the script in the page.
     */
    public void onCallback(String script) {
        page.add(script);
    }

    /**
     * Closes the sub widget appId, handing resultInfo to the widget that opened it.
     */
    public void finishWidget(String resultInfo, String appId, boolean showAnimation) {
        finishedWidgets.add(appId + ": " + resultInfo);
    }

    /**
     * The engine closes the page.
     */
    public boolean destroy() {
        return clean();
    }

    /**
     * The page goes: the plugin frees what it holds.
     */
    protected abstract boolean clean();
}
