/*
 * Pairs a contract with one of its executions and renders both as readable text. The constructor
 * stores the two references as given in final fields. toString writes one "name = value" line per
 * value: the order and client ids first, then the contract's fields, then the execution's own
 * fields.
 */
package com.calvirio;

import com.ib.client.Contract;
import com.ib.client.Execution;

public class ExecutionDetails {
    public final Contract contract;
    public final Execution execution;

    /**
     * Neither argument is checked here; a null only fails later, when toString dereferences it.
     */
    public ExecutionDetails(Contract contract, Execution execution) {
        this.contract = contract;
        this.execution = execution;
    }

    /**
     * The label executionExchange keeps the exchange reported on the execution apart from the
     * contract's exchange line, and expiry shows lastTradeDateOrContractMonth; every line, the
     * last included, ends in a newline.
     */
    public String toString() {
        return (new StringBuilder())
                .append("orderId = ")
                .append(execution.orderId())
                .append("\nclientId = ")
                .append(execution.clientId())
                .append("\nconid = ")
                .append(contract.conid())
                .append("\nsymbol = ")
                .append(contract.symbol())
                .append("\nsecType = ")
                .append(contract.secType())
                .append("\nexpiry = ")
                .append(contract.lastTradeDateOrContractMonth())
                .append("\nstrike = ")
                .append(contract.strike())
                .append("\nright = ")
                .append(contract.right())
                .append("\nmultiplier = ")
                .append(contract.multiplier())
                .append("\nexchange = ")
                .append(contract.exchange())
                .append("\nprimaryExch = ")
                .append(contract.primaryExch())
                .append("\ncurrency = ")
                .append(contract.currency())
                .append("\nlocalSymbol = ")
                .append(contract.localSymbol())
                .append("\ntradingClass = ")
                .append(contract.tradingClass())
                .append("\nexecId = ")
                .append(execution.execId())
                .append("\ntime = ")
                .append(execution.time())
                .append("\nacctNumber = ")
                .append(execution.acctNumber())
                .append("\nexecutionExchange = ")
                .append(execution.exchange())
                .append("\nside = ")
                .append(execution.side())
                .append("\nshares = ")
                .append(execution.shares())
                .append("\nprice = ")
                .append(execution.price())
                .append("\npermId = ")
                .append(execution.permId())
                .append("\nliquidation = ")
                .append(execution.liquidation())
                .append("\ncumQty = ")
                .append(execution.cumQty())
                .append("\navgPrice = ")
                .append(execution.avgPrice())
                .append("\norderRef = ")
                .append(execution.orderRef())
                .append("\nevRule = ")
                .append(execution.evRule())
                .append("\nevMultiplier = ")
                .append(execution.evMultiplier())
                .append("\n").toString();
    }
}
