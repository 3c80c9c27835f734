// Stand-in for catnip's Couple (not served by any registry): only the members this mod calls.
package net.createmod.catnip.data;

import java.util.Objects;

/** An ordered pair of two values of the same type; equal when both values are equal. */
public final class Couple<T> {
    private T first;
    private T second;

    private Couple(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public T getFirst() {
        return first;
    }

    public T getSecond() {
        return second;
    }

    public T get(boolean first) {
        return first ? this.first : second;
    }

    public void set(boolean first, T value) {
        if (first) this.first = value;
        else second = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Couple<?> couple && Objects.equals(first, couple.first)
                && Objects.equals(second, couple.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
