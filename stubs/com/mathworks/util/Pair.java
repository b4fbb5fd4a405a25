// Stand-in for the host application's com.mathworks.util package: an immutable pair of values.
package com.mathworks.util;

public class Pair<A, B> {
    private final A fFirst;
    private final B fSecond;

    public Pair(final A first, final B second) {
        fFirst = first;
        fSecond = second;
    }

    public A getFirst() {
        return fFirst;
    }

    public B getSecond() {
        return fSecond;
    }
}
