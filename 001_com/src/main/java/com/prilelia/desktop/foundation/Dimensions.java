/*
 * Mutable holder for an integer width and height plus a float ratio.
 */
package com.prilelia.desktop.foundation;

public final class Dimensions {
    public int width;
    public int height;
    public float ratio;
}
