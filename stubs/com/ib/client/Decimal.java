// Stand-in for the trading API library: a decimal quantity (share counts, sizes) that prints as
// the plain number.
package com.ib.client;

import java.math.BigDecimal;

public class Decimal {
    private final BigDecimal m_value;

    private Decimal(BigDecimal value) {
        m_value = value;
    }

    public static Decimal parse(String text) {
        return new Decimal(new BigDecimal(text));
    }

    @Override
    public String toString() {
        return m_value.stripTrailingZeros().toPlainString();
    }
}
