/*
 * Single-method callback that receives one SimpleEvent.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.SimpleEvent;

public interface SimpleEventListener {

   void onEvent(SimpleEvent event);
}
