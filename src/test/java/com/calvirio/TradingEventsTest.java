/*
 * Tests that the text forms of this package's ContractDetails and ExecutionDetails print one "name
 * = value" line per field, in a fixed order. These two classes wrap the client library's objects.
 * Shared fixtures build one option contract and its details. CONTRACT_LINES is the contract block
 * that both texts are expected to contain.
 */
package com.calvirio;

import com.ib.client.Contract;
import com.ib.client.Decimal;
import com.ib.client.Execution;
import com.ib.client.TagValue;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TradingEventsTest {
    /**
     * The expected contract block. The last trade date prints under the label expiry, and a strike
     * set as 150 prints as 150.0. Changing either label or the way doubles are formatted breaks
     * both text tests.
     */
    private static final String CONTRACT_LINES = "conid = 265598\nsymbol = AAPL\nsecType = OPT\n"
            + "expiry = 20240119\nstrike = 150.0\nright = C\nmultiplier = 100\nexchange = SMART\n"
            + "primaryExch = NASDAQ\ncurrency = USD\nlocalSymbol = AAPL  240119C00150000\ntradingClass = AAPL\n";

    private static Contract contract() {
        Contract c = new Contract();
        c.conid(265598);
        c.symbol("AAPL");
        c.secType("OPT");
        c.lastTradeDateOrContractMonth("20240119");
        c.strike(150);
        c.right("C");
        c.multiplier("100");
        c.exchange("SMART");
        c.primaryExch("NASDAQ");
        c.currency("USD");
        c.localSymbol("AAPL  240119C00150000");
        c.tradingClass("AAPL");
        return c;
    }

    /**
     * Fully qualified because the unqualified ContractDetails in these tests is the class under
     * test, which wraps this library object.
     */
    private static com.ib.client.ContractDetails details() {
        com.ib.client.ContractDetails d = new com.ib.client.ContractDetails();
        d.contract(contract());
        d.marketName("AAPL");
        d.minTick(0.01);
        d.priceMagnifier(1);
        d.orderTypes("LMT,MKT");
        d.validExchanges("SMART,CBOE");
        d.underConid(265598);
        d.longName("APPLE INC");
        d.contractMonth("202401");
        d.industry("Technology");
        d.category("Computers");
        d.subcategory("Hardware");
        d.timeZoneId("US/Eastern");
        d.tradingHours("20240119:0930-20240119:1600");
        d.liquidHours("20240119:0930-20240119:1600");
        d.evRule("aapl");
        d.evMultiplier(1.5);
        return d;
    }

    /** Job 34: one "name = value" line per field, then the secIdList entries joined with commas. */
    @Test
    public void contractDetailsText() {
        // Two tags, A=1 and B=2, must come out as secIdList={A=1,B=2}: tag=value pairs joined by
        // commas with no spaces, inside braces, on the last line. Note also that priceMagnifier
        // prints under the label "price magnifier", with a space, unlike every other label.
        com.ib.client.ContractDetails d = details();
        d.secIdList(Arrays.asList(new TagValue("A", "1"), new TagValue("B", "2")));
        assertEquals(CONTRACT_LINES + "marketName = AAPL\nminTick = 0.01\nprice magnifier = 1\n"
                + "orderTypes = LMT,MKT\nvalidExchanges = SMART,CBOE\nunderConId = 265598\nlongName = APPLE INC\n"
                + "contractMonth = 202401\nindustry = Technology\ncategory = Computers\nsubcategory = Hardware\n"
                + "timeZoneId = US/Eastern\ntradingHours = 20240119:0930-20240119:1600\n"
                + "liquidHours = 20240119:0930-20240119:1600\nevRule = aapl\nevMultiplier = 1.5\n"
                + "secIdList={A=1,B=2}\n", new ContractDetails(7, d).toString());
    }

    /** A missing or empty secIdList still closes the block. */
    @Test
    public void contractDetailsWithoutSecIds() {
        com.ib.client.ContractDetails d = details();
        // With secIdList never set, the text still ends with an empty secIdList={} line. The next
        // check expects the same line for an explicitly empty list.
        assertTrue(new ContractDetails(7, d).toString().endsWith("\nevMultiplier = 1.5\nsecIdList={}\n"));
        d.secIdList(Collections.<TagValue>emptyList());
        assertTrue(new ContractDetails(7, d).toString().endsWith("\nevMultiplier = 1.5\nsecIdList={}\n"));
    }

    /** Job 35: order and client ids, the contract lines, then the execution lines; share counts as numbers. */
    @Test
    public void executionDetailsText() {
        Execution e = new Execution();
        e.orderId(12);
        e.clientId(3);
        e.execId("0001f4e8.65a1b2c3.01.01");
        e.time("20240119  10:15:30");
        e.acctNumber("DU123456");
        e.exchange("CBOE");
        e.side("BOT");
        e.shares(Decimal.parse("5"));
        e.price(2.35);
        e.permId(987654);
        e.liquidation(0);
        // The share counts are Decimal values. The expected text has 12.5 for "12.50" and 5 for
        // "5", so trailing fractional zeros are dropped.
        e.cumQty(Decimal.parse("12.50"));
        e.avgPrice(2.3);
        e.orderRef("ref-1");
        e.evRule("aapl");
        e.evMultiplier(1.5);
        // The execution's exchange prints as executionExchange, which keeps it apart from the
        // contract's own exchange line in the same text. The contract block sits between the two
        // id lines and the execution fields.
        assertEquals("orderId = 12\nclientId = 3\n" + CONTRACT_LINES + "execId = 0001f4e8.65a1b2c3.01.01\n"
                + "time = 20240119  10:15:30\nacctNumber = DU123456\nexecutionExchange = CBOE\nside = BOT\n"
                + "shares = 5\nprice = 2.35\npermId = 987654\nliquidation = 0\ncumQty = 12.5\navgPrice = 2.3\n"
                + "orderRef = ref-1\nevRule = aapl\nevMultiplier = 1.5\n", new ExecutionDetails(contract(), e).toString());
    }
}
