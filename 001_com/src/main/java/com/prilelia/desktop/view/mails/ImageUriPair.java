/*
 * Mutable holder pairing a JavaFX image with the URI it belongs to.
 */
package com.prilelia.desktop.view.mails;

import java.net.URI;

import javafx.scene.image.Image;

final class ImageUriPair {
    public Image image;
    public URI uri;
    public ImageUriPair(Image image, URI uri) {
        this.image=image;
        this.uri=uri;
    }
}
