// Stand-in for the trading API library: the execution-report fields read by com.calvirio, each
// with a getter and a same-named setter.
package com.ib.client;

/**
 * The library's Execution counts two executions equal when their execId matches. This stub keeps
 * Object's identity equals and holds only these fields.
 */
public class Execution {
    private int m_orderId;
    private int m_clientId;
    private String m_execId;
    private String m_time;
    private String m_acctNumber;
    private String m_exchange;
    private String m_side;
    private Decimal m_shares;
    private double m_price;
    private int m_permId;
    private int m_liquidation;
    private Decimal m_cumQty;
    private double m_avgPrice;
    private String m_orderRef;
    private String m_evRule;
    private double m_evMultiplier;

    public int orderId() { return m_orderId; }
    public void orderId(int v) { m_orderId = v; }

    public int clientId() { return m_clientId; }
    public void clientId(int v) { m_clientId = v; }

    public String execId() { return m_execId; }
    public void execId(String v) { m_execId = v; }

    public String time() { return m_time; }
    public void time(String v) { m_time = v; }

    public String acctNumber() { return m_acctNumber; }
    public void acctNumber(String v) { m_acctNumber = v; }

    public String exchange() { return m_exchange; }
    public void exchange(String v) { m_exchange = v; }

    public String side() { return m_side; }
    public void side(String v) { m_side = v; }

    public Decimal shares() { return m_shares; }
    public void shares(Decimal v) { m_shares = v; }

    public double price() { return m_price; }
    public void price(double v) { m_price = v; }

    public int permId() { return m_permId; }
    public void permId(int v) { m_permId = v; }

    public int liquidation() { return m_liquidation; }
    public void liquidation(int v) { m_liquidation = v; }

    public Decimal cumQty() { return m_cumQty; }
    public void cumQty(Decimal v) { m_cumQty = v; }

    public double avgPrice() { return m_avgPrice; }
    public void avgPrice(double v) { m_avgPrice = v; }

    public String orderRef() { return m_orderRef; }
    public void orderRef(String v) { m_orderRef = v; }

    public String evRule() { return m_evRule; }
    public void evRule(String v) { m_evRule = v; }

    public double evMultiplier() { return m_evMultiplier; }
    public void evMultiplier(double v) { m_evMultiplier = v; }
}
