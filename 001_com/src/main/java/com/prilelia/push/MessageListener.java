/*
 * Receives each parsed push message; PushClient calls it on the JavaFX thread.
 */
package com.prilelia.push;

import org.codehaus.jackson.JsonNode;

public interface MessageListener {
    void receivedMessage(final JsonNode message);
}
