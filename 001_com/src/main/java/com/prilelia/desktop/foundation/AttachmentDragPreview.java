/*
 * Drag preview carrying one mail attachment for drop targets; its size is the image's width and
 * height, and the event and task hooks stay the inherited no-ops.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.mails.MailAttachment;

import javafx.geometry.Dimension2D;
import javafx.scene.image.Image;

/**
 * Drag preview for a mail attachment
 */
final public class AttachmentDragPreview extends DragPreview {
    final public MailAttachment attachment;
    private final Image image;

    public AttachmentDragPreview(MailAttachment attachment, Image image) {
        this.attachment = attachment;
        this.image = image;
    }

    @Override
    public final Dimension2D getPreviewSize() {
        return new Dimension2D(image.getWidth(), image.getHeight());
    }
}
