/*
 * Listens to a WebView load state. Each time a load reaches SUCCEEDED, one shared LinkClickHandler
 * is added as a click listener on every anchor element then present in the document. Clicks are
 * then reported to the owning HyperlinkBroadcaster. Every state change is logged at info level
 * through the global logger.
 */
package com.prilelia.desktop.foundation;

import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public final class LinkClickAttacher implements ChangeListener {

    final HyperlinkBroadcaster owner;
    private WebView webView;

    public LinkClickAttacher(HyperlinkBroadcaster owner, WebView webView) {
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public final void changed(ObservableValue observableValue, Object oldState, Object newState) {
        // The cast requires that this listener is registered on a Worker state property; any other
        // value type throws ClassCastException.
        Worker.State state = (Worker.State) newState;
        Logger.getGlobal().info("newState "+state.name());
        if (state == Worker.State.SUCCEEDED) {
            EventListener listener = new LinkClickHandler(this);
            Document doc = this.webView.getEngine().getDocument();
            NodeList nodeList = doc.getElementsByTagName("a");
            for (int i=0; i < nodeList.getLength(); i++) {
                ((EventTarget)nodeList.item(i)).addEventListener("click", listener, false);
            }
        }

    }

}
