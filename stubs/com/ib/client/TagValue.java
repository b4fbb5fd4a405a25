// Stand-in for the trading API library: a tag/value pair, read through its public fields.
package com.ib.client;

public class TagValue {
    public String m_tag;
    public String m_value;

    /**
     * The library's TagValue also has a constructor with no arguments; this stub has only this
     * one.
     */
    public TagValue(String tag, String value) {
        m_tag = tag;
        m_value = value;
    }
}
