/*
 * Single-method callback through which implementers react to a removal via onRemove.
 */
package com.prilelia.desktop.view.modularlayout;

public interface RemoveListener {
    void onRemove();
}
