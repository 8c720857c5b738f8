/*
 * Holds two final, possibly null fields; equals and hashCode compare both with null-aware checks,
 * so equal pairs hash alike and can serve as map keys.
 */
package com.zendelix.sdk.utils;

import java.util.Objects;

/**
 * Two values, each may be null.
 */
public class Pair<F, S> {

    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(((Pair<?, ?>) o).first, first) && Objects.equals(((Pair<?, ?>) o).second, second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
