package com.prilelia.desktop.model.google;

import com.google.api.client.googleapis.xml.atom.AtomPatchRelativeToOriginalContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.DataUtil;
import com.google.api.client.xml.atom.AtomContent;

import java.util.List;

/**
 * Convenience class for a Calendar Entry.
 */
public class Entry implements Cloneable {

    /**
     * title.
     */
    @com.google.api.client.util.Key
    public String title;

    /**
     * summary.
     */
    @com.google.api.client.util.Key
    public String summary;

    /**
     * updated.
     */
    @com.google.api.client.util.Key
    public String updated;

    /**
     * link.
     */
    @com.google.api.client.util.Key("link")
    public List<Link> links;

    @Override
    protected Entry clone() {
        // Gives a copy that executePatchRelativeToOriginal can use as originalEntry. That argument
        // must hold the state before edits, because the patch body is built from the differences
        // between it and this entry.
        return DataUtil.clone(this);
    }


    /**
     * Executes the delete via the transport (buildDeleteRequest), with ignoring the result.
     *
     * @param transport the transport
     */
    public void executeDelete(HttpTransport transport) {
        // The target URL comes from the edit entry in links, so the entry must have been read from
        // the server. The response body is discarded.
        HttpRequest request = transport.buildDeleteRequest();
        request.setUrl(getEditLink());
        RedirectHandler.execute(request).ignore();
    }

    /**
     * Executes the insert via the transport (buildPostRequest). Uses namespaceDictionary Namespace.DICTIONARY for translating the elements.
     *
     * @param transport the transport
     * @param url       the URL to which the POST will be made
     * @return the newly created object
     */
    Entry executeInsert(HttpTransport transport, GenericUrl url) {
        HttpRequest request = transport.buildPostRequest();
        request.url = url;
        AtomContent content = new AtomContent();
        // The dictionary maps prefixes such as gd: and gCal: in the @Key names to XML namespaces.
        // Without it those elements cannot be written.
        content.namespaceDictionary = Namespace.DICTIONARY;
        content.entry = this;
        request.content = content;
        // The response is parsed into getClass(), so a subclass gets its own type back. This is
        // what makes the casts in EventEntry hold.
        return RedirectHandler.execute(request).parseAs(getClass());
    }

    /**
     * Executes the update (PUT) via the transport (buildPutRequest). Uses namespaceDictionary Namespace.DICTIONARY for translating the elements.
     *
     * @param transport the transport
     * @param url       the URL to which the put will be made
     * @return the updated object
     */
    Entry executeUpdate(HttpTransport transport, GenericUrl url) {
        HttpRequest request = transport.buildPutRequest();
        request.url = url;
        AtomContent content = new AtomContent();
        content.namespaceDictionary = Namespace.DICTIONARY;
        content.entry = this;
        request.content = content;
        return RedirectHandler.execute(request).parseAs(getClass());
    }

    /**
     * Executes the update (PATCH) via the transport (buildPatchRequest). Uses namespaceDictionary Namespace.DICTIONARY for translating the elements.
     *
     * @param transport     the transport
     * @param originalEntry the original entry
     * @return the updated object
     */
    Entry executePatchRelativeToOriginal(HttpTransport transport, Entry originalEntry) {
        HttpRequest request = transport.buildPatchRequest();
        // A PATCH goes to the edit link, not to a caller-supplied URL.
        request.setUrl(getEditLink());
        AtomPatchRelativeToOriginalContent content = new AtomPatchRelativeToOriginalContent();
        content.namespaceDictionary = Namespace.DICTIONARY;
        content.originalEntry = originalEntry;
        content.patchedEntry = this;
        request.content = content;
        return RedirectHandler.execute(request).parseAs(getClass());
    }

    /**
     * Get the edit link.
     *
     * @return edit link
     */
    public String getEditLink() {
        // Looks up the link via Link.find. All link getters here share this lookup, differing only
        // in the key.
        return Link.find(links, "edit");
    }


    public String getAlternateLink() {
        return Link.find(links, "alternate");
    }

    public String getSelfLink() {
        return Link.find(links, "self");
    }
}
