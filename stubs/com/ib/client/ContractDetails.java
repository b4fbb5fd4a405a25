// Stand-in for the trading API library: the contract-details fields read by com.calvirio, each with a
// getter and a same-named setter.
package com.ib.client;

import java.util.List;

/**
 * Unlike the library's ContractDetails, this stub keeps only these fields and does not override
 * toString. Printing one gives the default class name and hash, not a listing of its fields.
 */
public class ContractDetails {
    private Contract m_contract;
    private String m_marketName;
    private double m_minTick;
    private int m_priceMagnifier;
    private String m_orderTypes;
    private String m_validExchanges;
    private int m_underConid;
    private String m_longName;
    private String m_contractMonth;
    private String m_industry;
    private String m_category;
    private String m_subcategory;
    private String m_timeZoneId;
    private String m_tradingHours;
    private String m_liquidHours;
    private String m_evRule;
    private double m_evMultiplier;
    private List<TagValue> m_secIdList;

    public Contract contract() { return m_contract; }
    public void contract(Contract v) { m_contract = v; }

    public String marketName() { return m_marketName; }
    public void marketName(String v) { m_marketName = v; }

    public double minTick() { return m_minTick; }
    public void minTick(double v) { m_minTick = v; }

    public int priceMagnifier() { return m_priceMagnifier; }
    public void priceMagnifier(int v) { m_priceMagnifier = v; }

    public String orderTypes() { return m_orderTypes; }
    public void orderTypes(String v) { m_orderTypes = v; }

    public String validExchanges() { return m_validExchanges; }
    public void validExchanges(String v) { m_validExchanges = v; }

    public int underConid() { return m_underConid; }
    public void underConid(int v) { m_underConid = v; }

    public String longName() { return m_longName; }
    public void longName(String v) { m_longName = v; }

    public String contractMonth() { return m_contractMonth; }
    public void contractMonth(String v) { m_contractMonth = v; }

    public String industry() { return m_industry; }
    public void industry(String v) { m_industry = v; }

    public String category() { return m_category; }
    public void category(String v) { m_category = v; }

    public String subcategory() { return m_subcategory; }
    public void subcategory(String v) { m_subcategory = v; }

    public String timeZoneId() { return m_timeZoneId; }
    public void timeZoneId(String v) { m_timeZoneId = v; }

    public String tradingHours() { return m_tradingHours; }
    public void tradingHours(String v) { m_tradingHours = v; }

    public String liquidHours() { return m_liquidHours; }
    public void liquidHours(String v) { m_liquidHours = v; }

    public String evRule() { return m_evRule; }
    public void evRule(String v) { m_evRule = v; }

    public double evMultiplier() { return m_evMultiplier; }
    public void evMultiplier(double v) { m_evMultiplier = v; }

    public List<TagValue> secIdList() { return m_secIdList; }
    public void secIdList(List<TagValue> v) { m_secIdList = v; }
}
