/*
 * Callback that accepts a single String.
 */
package com.prilelia.desktop.foundation;

public interface StringConsumer {
    void accept(String string);
}
