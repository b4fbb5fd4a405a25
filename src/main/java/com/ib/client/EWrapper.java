/*
 * Declares the callbacks through which results are delivered to an implementation. Every method
 * returns void, so data only flows inward as arguments. Most results carry an int identifier
 * (tickerId, reqId or orderId) that the implementation uses to match each call to what it asked
 * for. Many data callbacks have a companion End method that takes the same identifier, or none,
 * and closes a batch. Quantities arrive as Decimal while prices are double, and no method has a
 * default body, so an implementation must supply every one.
 */
package com.ib.client;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One implementation receives every message kind, and the interface passes no request context
 * beyond the id arguments, so any per-request state must be kept by the implementor.
 */
public interface EWrapper {
    /**
     * The int field tells which price this is, so a single method serves every price kind on the
     * stream; attribs carries the flags that belong to this one price.
     */
    void tickPrice(int tickerId, int field, double price, TickAttrib attribs);

    /**
     * Sizes are Decimal rather than int or double, so fractional quantities keep their exact
     * value; tickerId and field line the size up with the matching price stream.
     */
    void tickSize(int tickerId, int field, Decimal size);

    /**
     * All model outputs for one tick arrive in a single call, so the implied volatility, Greeks,
     * option price and underlying price can be updated together rather than field by field.
     */
    void tickOptionComputation(int tickerId, int field, int tickAttrib, double impliedVol, double delta,
                               double optPrice, double pvDividend, double gamma, double vega, double theta,
                               double undPrice);

    /**
     * Shares tickerId and tickType with the other tick callbacks; a handler that switches on
     * tickType must cover this method and tickString alike.
     */
    void tickGeneric(int tickerId, int tickType, double value);

    /**
     * The value arrives as text, so any numeric use needs parsing by the implementation.
     */
    void tickString(int tickerId, int tickType, String value);

    /**
     * The basis comes both as a double and as preformatted text, so a display can show
     * formattedBasisPoints without rounding it again.
     */
    void tickEFP(int tickerId, int tickType, double basisPoints, String formattedBasisPoints,
                 double totalDividends, int holdDays, String futureLastTradeDate, double dividendImpact,
                 double dividendsToLastTradeDate);

    /**
     * Progress is split into filled and remaining Decimals, and one order may report many times;
     * permId, parentId and clientId relate the order to others beyond orderId.
     */
    void orderStatus(int orderId, String status, Decimal filled, Decimal remaining,
                     double avgFillPrice, int permId, int parentId, double lastFillPrice, int clientId, String whyHeld,
                     double mktCapPrice);

    /**
     * Each call delivers one order together with its contract and its state, so these three
     * objects belong together.
     */
    void openOrder(int orderId, Contract contract, Order order, OrderState orderState);

    /**
     * Takes no identifier, so the batch it closes can only be told apart by the order in which
     * calls arrive.
     */
    void openOrderEnd();

    /**
     * Values arrive as strings under key and currency, so numeric use needs parsing; accountName
     * keeps figures from several accounts apart.
     */
    void updateAccountValue(String key, String value, String currency, String accountName);

    /**
     * Each row carries market figures, cost and both realised and unrealised PnL for one contract
     * in one account, so no separate lookup is needed to value a position.
     */
    void updatePortfolio(Contract contract, Decimal position, double marketPrice, double marketValue,
                         double averageCost, double unrealizedPNL, double realizedPNL, String accountName);

    // ! [updateaccounttime]
    void updateAccountTime(String timeStamp);

    // ! [updateaccounttime]

    /** Called after all account update messages are sent
     * from EClientSocket::reqAccountUpdates. */
    void accountDownloadEnd(String accountName);

    /**
     * Receives a single order id value; an implementation that numbers its own orders must store
     * it before using it.
     */
    void nextValidId(int orderId);

    /**
     * May be called many times for one reqId, once for each matching contract.
     */
    void contractDetails(int reqId, ContractDetails contractDetails);

    /**
     * Used when asking details for bonds
     * @param reqId Request's identifier
     * @param contractDetails Bond's contract/parent details
     */
    void bondContractDetails(int reqId, ContractDetails contractDetails);

    /**
     * Terminator for the rows that contractDetails sent under the same reqId.
     */
    void contractDetailsEnd(int reqId);

    /**
     * Executions for one reqId can arrive as several calls, each pairing a contract with its
     * execution.
     */
    void execDetails(int reqId, Contract contract, Execution execution);

    /**
     * Terminator for the execDetails rows sent under the same reqId.
     */
    void execDetailsEnd(int reqId);

    /**
     * Each change addresses a book row by position and side with an operation code, so the
     * implementation keeps its own book and must apply changes in the order they arrive.
     */
    void updateMktDepth(int tickerId, int position, int operation, int side,
                        double price, Decimal size);

    /**
     * Same row addressing as updateMktDepth, with the quoting market maker added and an
     * isSmartDepth flag.
     */
    void updateMktDepthL2(int tickerId, int position, String marketMaker, int operation,
                          int side, double price, Decimal size, boolean isSmartDepth);

    /**
     * Carries its own msgId and msgType alongside the text and origExchange, so bulletins need no
     * request id to be told apart.
     */
    void updateNewsBulletin(int msgId, int msgType, String message, String origExchange);

    // ! [managedaccts]
    void managedAccounts(String accountsList);
    // ! [managedaccts]

    // ! [receivefa]
    void receiveFA(int faDataType, String xml);
    // ! [receivefa]

    /**
     * callback with data corresponding to a reqHistoricalData
     * @param reqId request Id
     * @param bar One parsed row of data
     */
    void historicalData(int reqId, Bar bar);

    // ! [scannerparameters]
    void scannerParameters(String xml);
    // ! [scannerparameters]

    // ! [scannerdata]
    void scannerData(int reqId, int rank, ContractDetails contractDetails, String distance,
                     String benchmark, String projection, String legsStr);
    // ! [scannerdata]

    // ! [scannerdataend]
    void scannerDataEnd(int reqId);
    // ! [scannerdataend]

    // ! [realtimebar]
    void realtimeBar(int reqId, long time, double open, double high, double low, double close,
                     Decimal volume, Decimal wap, int count);
    // ! [realtimebar]


    /* Returns Server time */
    // ! [currenttime]
    void currentTime(long time);
    // ! [currenttime]

    // ! [fundamentaldata]
    void fundamentalData(int reqId, String data);
    // ! [fundamentaldata]

    void deltaNeutralValidation(int reqId, DeltaNeutralContract underComp);

    // ! [ticksnapshotend]
    void tickSnapshotEnd(int reqId);
    // ! [ticksnapshotend]

    // ! [marketdatatype]
    void marketDataType(int reqId, int marketDataType);
    // ! [marketdatatype]

    // ! [commissionreport]
    void commissionReport(CommissionReport commissionReport);
    // ! [commissionreport]

    // ! [position]
    void position(String account, Contract contract, Decimal pos, double avgCost);
    // ! [position]

    // ! [positionend]
    void positionEnd();
    // ! [positionend]

    // ! [accountsummary]
    void accountSummary(int reqId, String account, String tag, String value, String currency);
    // ! [accountsummary]

    // ! [accountsummaryend]
    void accountSummaryEnd(int reqId);
    // ! [accountsummaryend]

    // ! [verifymessageapi]
    void verifyMessageAPI(String apiData);
    // ! [verifymessageapi]

    // ! [verifycompleted]
    void verifyCompleted(boolean isSuccessful, String errorText);
    // ! [verifycompleted]

    // ! [verifyandauthmessageapi]
    void verifyAndAuthMessageAPI(String apiData, String xyzChallenge);
    // ! [verifyandauthmessageapi]

    // ! [verifyandauthcompleted]
    void verifyAndAuthCompleted(boolean isSuccessful, String errorText);
    // ![verifyandauthcompleted]

    // ! [displaygrouplist]
    void displayGroupList(int reqId, String groups);
    // ! [displaygrouplist]

    // ! [displaygroupupdated]
    void displayGroupUpdated(int reqId, String contractInfo);
    // ! [displaygroupupdated]

    // ! [error]
    void error(Exception e);

    /**
     * A bare message with no id or code, so it cannot be matched to a particular request.
     */
    void error(String str);

    /**
     * Unlike the other two overloads this carries an id and a numeric errorCode, so the error can
     * be matched to the request or order that used that id.
     */
    void error(int id, int errorCode, String errorMsg);
    // ! [error]

    // ! [connectionclosed]
    void connectionClosed();
    // ! [connectionclosed]

    // ! [connectack]
    void connectAck();
    // ! [connectack]

    // ! [positionmulti]
    void positionMulti(int reqId, String account, String modelCode, Contract contract, Decimal pos, double avgCost);
    // ! [positionmulti]

    // ! [positionmultiend]
    void positionMultiEnd(int reqId);
    // ! [positionmultiend]

    // ! [accountupdatemulti]
    void accountUpdateMulti(int reqId, String account, String modelCode, String key, String value, String currency);
    // ! [accountupdatemulti]

    // ! [accountupdatemultiend]
    void accountUpdateMultiEnd(int reqId);
    // ! [accountupdatemultiend]

    // ! [securityDefinitionOptionParameter]
    void securityDefinitionOptionalParameter(int reqId, String exchange,
                                             int underlyingConId, String tradingClass, String multiplier,
                                             Set<String> expirations, Set<Double> strikes);
    // ! [securityDefinitionOptionParameter]

    void securityDefinitionOptionalParameterEnd(int reqId);

    // ! [softDollarTiers]
    void softDollarTiers(int reqId, SoftDollarTier[] tiers);
    // ! [softDollarTiers]

    // ! [familyCodes]
    void familyCodes(FamilyCode[] familyCodes);
    // ! [familyCodes]

    // ! [symbolSamples]
    void symbolSamples(int reqId, ContractDescription[] contractDescriptions);
    // ! [symbolSamples]

    // ! [historicaldataend]
    void historicalDataEnd(int reqId, String startDateStr, String endDateStr);
    // ! [historicaldataend]

    // ! [mktDepthExchanges]
    void mktDepthExchanges(DepthMktDataDescription[] depthMktDataDescriptions);
    // ! [mktDepthExchanges]

    // ! [tickNews]
    void tickNews(int tickerId, long timeStamp, String providerCode, String articleId, String headline, String extraData);
    // ! [tickNews]

    // ! [smartcomponents]
    void smartComponents(int reqId, Map<Integer, Map.Entry<String, Character>> theMap);
    // ! [smartcomponents]

    // ! [tickReqParams]
    void tickReqParams(int tickerId, double minTick, String bboExchange, int snapshotPermissions);
    // ! [tickReqParams]

    // ! [newsProviders]
    void newsProviders(NewsProvider[] newsProviders);
    // ! [newsProviders]

    // ! [newsArticle]
    void newsArticle(int requestId, int articleType, String articleText);
    // ! [newsArticle]

    // ! [historicalNews]
    void historicalNews(int requestId, String time, String providerCode, String articleId, String headline);
    // ! [historicalNews]

    // ! [historicalNewsEnd]
    void historicalNewsEnd(int requestId, boolean hasMore);
    // ! [historicalNewsEnd]

    // ! [headTimestamp]
    void headTimestamp(int reqId, String headTimestamp);
    // ! [headTimestamp]

    // ! [histogramData]
    void histogramData(int reqId, List<HistogramEntry> items);
    // ! [histogramData]

    // ! [historicaldataupdate]
    void historicalDataUpdate(int reqId, Bar bar);
    // ! [historicaldataupdate]

    // ! [reroutemktdatareq]
    void rerouteMktDataReq(int reqId, int conId, String exchange);
    // ! [reroutemktdatareq]

    // ! [reroutemktdepthreq]
    void rerouteMktDepthReq(int reqId, int conId, String exchange);
    // ! [reroutemktdepthreq]

    // ! [marketRule]
    void marketRule(int marketRuleId, PriceIncrement[] priceIncrements);
    // ! [marketRule]

    // ! [pnl]
    void pnl(int reqId, double dailyPnL, double unrealizedPnL, double realizedPnL);
    // ! [pnl]

    // ! [pnlsingle]
    void pnlSingle(int reqId, Decimal pos, double dailyPnL, double unrealizedPnL, double realizedPnL, double value);
    // ! [pnlsingle]

    // ! [historicalticks]
    void historicalTicks(int reqId, List<HistoricalTick> ticks, boolean done);
    // ! [historicalticks]

    // ! [historicalticksbidask]
    void historicalTicksBidAsk(int reqId, List<HistoricalTickBidAsk> ticks, boolean done);
    // ! [historicalticksbidask]

    // ! [historicaltickslast]
    void historicalTicksLast(int reqId, List<HistoricalTickLast> ticks, boolean done);
    // ! [historicaltickslast]

    // ! [tickbytickalllast]
    void tickByTickAllLast(int reqId, int tickType, long time, double price, Decimal size, TickAttribLast tickAttribLast,
                           String exchange, String specialConditions);
    // ! [tickbytickalllast]

    // ! [tickbytickbidask]
    void tickByTickBidAsk(int reqId, long time, double bidPrice, double askPrice, Decimal bidSize, Decimal askSize,
                          TickAttribBidAsk tickAttribBidAsk);
    // ! [tickbytickbidask]

    // ! [tickbytickmidpoint]
    void tickByTickMidPoint(int reqId, long time, double midPoint);
    // ! [tickbytickmidpoint]

    // ! [orderBound]
    void orderBound(long orderId, int apiClientId, int apiOrderId);
    // ! [orderBound]

    // ! [completedOrder]
    void completedOrder(Contract contract, Order order, OrderState orderState);
    // ! [completedOrder]

    // ! [completedOrdersEnd]
    void completedOrdersEnd();
    // ! [completedOrdersEnd]

    // ! [replaceFAEnd]
    void replaceFAEnd(int reqId, String text);
    // ! [replaceFAEnd]

    // ! [wshMetaData]
    void wshMetaData(int reqId, String dataJson);
    // ! [wshMetaData]

    // ! [wshEventData]
    void wshEventData(int reqId, String dataJson);
    // ! [wshEventData]

    //! [historicalSchedule]
    void historicalSchedule(int reqId, String startDateTime, String endDateTime, String timeZone,
                            List<HistoricalSession> sessions);
    //! [historicalSchedule]
}
