// Stand-in for the trading API library: the contract fields read by com.calvirio, each with a
// getter and a same-named setter.
package com.ib.client;

/**
 * Unlike the library's Contract, this stub keeps only these fields and has no equals or hashCode,
 * so contracts with the same values compare unequal. Its secType() and right() return raw strings,
 * where the library returns enums.
 */
public class Contract {
    private int m_conid;
    private String m_symbol;
    private String m_secType;
    private String m_lastTradeDateOrContractMonth;
    private double m_strike;
    private String m_right;
    private String m_multiplier;
    private String m_exchange;
    private String m_primaryExch;
    private String m_currency;
    private String m_localSymbol;
    private String m_tradingClass;

    public int conid() { return m_conid; }
    public void conid(int v) { m_conid = v; }

    public String symbol() { return m_symbol; }
    public void symbol(String v) { m_symbol = v; }

    public String secType() { return m_secType; }
    public void secType(String v) { m_secType = v; }

    public String lastTradeDateOrContractMonth() { return m_lastTradeDateOrContractMonth; }
    public void lastTradeDateOrContractMonth(String v) { m_lastTradeDateOrContractMonth = v; }

    public double strike() { return m_strike; }
    public void strike(double v) { m_strike = v; }

    public String right() { return m_right; }
    public void right(String v) { m_right = v; }

    public String multiplier() { return m_multiplier; }
    public void multiplier(String v) { m_multiplier = v; }

    public String exchange() { return m_exchange; }
    public void exchange(String v) { m_exchange = v; }

    public String primaryExch() { return m_primaryExch; }
    public void primaryExch(String v) { m_primaryExch = v; }

    public String currency() { return m_currency; }
    public void currency(String v) { m_currency = v; }

    public String localSymbol() { return m_localSymbol; }
    public void localSymbol(String v) { m_localSymbol = v; }

    public String tradingClass() { return m_tradingClass; }
    public void tradingClass(String v) { m_tradingClass = v; }
}
