/*
 * Holds the Swing hyperlink listeners that LinkClickHandler notifies, plus a flag for whether a
 * clicked link's own navigation is cancelled.
 */
package com.prilelia.desktop.foundation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.HyperlinkListener;

public final class HyperlinkBroadcaster {
    public List<HyperlinkListener> hyperlinkListeners = new ArrayList<HyperlinkListener>();
    boolean consumeDefault = true;

    public HyperlinkBroadcaster(boolean consumeDefault) {
        this.consumeDefault = consumeDefault;
    }
}
