package com.prilelia.desktop.controller;

import com.evernote.edam.type.Note;

import java.net.URI;

/**
 * A note and its associated links.
 */
public final class NoteLinks {
    /**
     * Note of interest.
     */
    public Note note;
    /**
     * View URI.
     */
    public URI viewUri;
    /**
     * Link URI.
     */
    public URI linkUri;
    /**
     * Edit URI.
     */
    public URI editUri;

    /**
     * Creates a note link.
     *
     * @param aNote    Note of interest
     * @param aLinkUri Link URI
     * @param aViewUri View URI
     * @param anEditUri Edit URI
     */
    public NoteLinks(final Note aNote,   final URI aLinkUri, final URI aViewUri, final URI anEditUri) {
        // The constructor takes the link URI before the view URI, unlike the field order, so
        // callers must pass the link URI second.
        this.note = aNote;
        this.viewUri = aViewUri;
        this.linkUri = aLinkUri;
        this.editUri = anEditUri;
    }
}
