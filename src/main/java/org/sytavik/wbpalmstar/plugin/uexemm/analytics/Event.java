package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

/**
 * An event the host counted: its type, clicks, total time and attributes ("k:v,k:v").
 */
public class Event {
    public int m_type;
    public int m_clickNum;
    /**
     * Total time of the event; the example records 300 per event.
     */
    public long m_totalTime;
    /**
     * Pairs are "k:v" joined by commas, e.g. "button:OK".
     */
    public String m_dict;
}
