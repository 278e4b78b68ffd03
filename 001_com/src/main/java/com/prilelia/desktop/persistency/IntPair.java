/*
 * Mutable pair of public int fields x and y, both set by the constructor.
 */
package com.prilelia.desktop.persistency;

public final class IntPair {
    public int x;

    public IntPair(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int y;
}
