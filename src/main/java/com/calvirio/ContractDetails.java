/*
 * Holds a request id and a com.ib.client.ContractDetails in two final fields and renders them as
 * readable text. The constructor stores both values as given. toString reads the contract and its
 * details through their accessors and writes one "name = value" line per field in a fixed order.
 * It then adds a braced, comma-separated list of security id tags. The request id is kept for
 * callers but never appears in the text.
 */
package com.calvirio;

import com.ib.client.TagValue;

import java.util.List;

public class ContractDetails {
    public final int reqId;
    /**
     * Fully qualified because this class shares the simple name ContractDetails with the library
     * type it wraps.
     */
    public final com.ib.client.ContractDetails contractDetails;

    public ContractDetails(int reqId, com.ib.client.ContractDetails contractDetails) {
        this.reqId = reqId;
        this.contractDetails = contractDetails;
    }

    /**
     * Every line dereferences contractDetails and its contract(), so both must be non-null when
     * this runs; values go through StringBuilder.append, so a null field value prints as the text
     * null.
     */
    public String toString() {
        String msg = (new StringBuilder())
                .append("conid = ")
                .append(contractDetails.contract().conid())
                .append("\nsymbol = ")
                .append(contractDetails.contract().symbol())
                .append("\nsecType = ")
                .append(contractDetails.contract().secType())
                .append("\nexpiry = ")
                .append(contractDetails.contract().lastTradeDateOrContractMonth())
                .append("\nstrike = ")
                .append(contractDetails.contract().strike())
                .append("\nright = ")
                .append(contractDetails.contract().right())
                .append("\nmultiplier = ")
                .append(contractDetails.contract().multiplier())
                .append("\nexchange = ")
                .append(contractDetails.contract().exchange())
                .append("\nprimaryExch = ")
                .append(contractDetails.contract().primaryExch())
                .append("\ncurrency = ")
                .append(contractDetails.contract().currency())
                .append("\nlocalSymbol = ")
                .append(contractDetails.contract().localSymbol())
                .append("\ntradingClass = ")
                .append(contractDetails.contract().tradingClass())
                .append("\nmarketName = ")
                .append(contractDetails.marketName())
                .append("\nminTick = ")
                .append(contractDetails.minTick())
                .append("\nprice magnifier = ")
                .append(contractDetails.priceMagnifier())
                .append("\norderTypes = ")
                .append(contractDetails.orderTypes())
                .append("\nvalidExchanges = ")
                .append(contractDetails.validExchanges())
                .append("\nunderConId = ")
                .append(contractDetails.underConid())
                .append("\nlongName = ")
                .append(contractDetails.longName())
                .append("\ncontractMonth = ")
                .append(contractDetails.contractMonth())
                .append("\nindustry = ")
                .append(contractDetails.industry())
                .append("\ncategory = ")
                .append(contractDetails.category())
                .append("\nsubcategory = ")
                .append(contractDetails.subcategory())
                .append("\ntimeZoneId = ")
                .append(contractDetails.timeZoneId())
                .append("\ntradingHours = ")
                .append(contractDetails.tradingHours())
                .append("\nliquidHours = ")
                .append(contractDetails.liquidHours())
                .append("\nevRule = ")
                .append(contractDetails.evRule())
                .append("\nevMultiplier = ")
                .append(contractDetails.evMultiplier())
                .append("\n").toString();

        // Starts the tag list; when secIdList is null the loop is skipped and the result still
        // shows empty braces, as secIdList={}.
        String sec = "secIdList={";


        if (contractDetails.secIdList() != null) {
            List<TagValue> secIdList = contractDetails.secIdList();
            for (int i = 0; i < secIdList.size(); ++i) {
                TagValue param = secIdList.get(i);
                // Puts a comma before every entry except the first, so two tags A=1 and B=2 give
                // secIdList={A=1,B=2} with no trailing comma.
                if (i > 0) {
                    sec = (new StringBuilder()).append(sec).append(",").toString();
                }
                sec = (new StringBuilder()).append(sec)
                        .append(param.m_tag).append("=").append(param.m_value)
                        .toString();
            }
        }

        // Joins the field block, which already ends in a newline, with the tag list and closes the
        // braces, so the whole text also ends in a newline.
        return (new StringBuilder()).append(msg).append(sec).append("}\n").toString();
    }
}
