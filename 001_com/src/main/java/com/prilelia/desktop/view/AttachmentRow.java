/*
 * Pane that shows one attachment as a clickable title with an optional icon and opens the
 * attachment's file URL in the system browser when clicked. labelName and imageViewImage are never
 * assigned here, so super(resources) must have set them before the constructor body uses them; the
 * layout file comes from getXMLFilename.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.foundation.WindowHelper;
import com.prilelia.desktop.model.db.Attachment;
import com.prilelia.desktop.view.custom.BasePane;

import java.net.URI;
import java.util.ResourceBundle;

import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.commons.lang.StringUtils;

public class AttachmentRow extends BasePane {

	private final Attachment attachment;
	public Label labelName;
	public ImageView imageViewImage;

	public AttachmentRow(Attachment attachment, ResourceBundle resources) {
		super(resources);
		this.attachment = attachment;
		labelName.setText(attachment.getTitle());
		WindowHelper.INSTANCE.applyLabel(labelName);
		labelName.getStyleClass().add("hyperlink");

		// A null or blank icon link leaves the image view empty instead of building an Image from
		// it.
		if (!StringUtils.isBlank(attachment.getIconLink())) {
			imageViewImage.setImage(new Image(attachment.getIconLink()));
		}

		// The handler is on the whole pane, so a click anywhere on the row opens the link.
		this.setOnMouseClicked(event -> {
			try {
				// URI.create throws on a malformed URL; the catch only prints it, so nothing
				// opens.
				Browser.openURLWithSystemBrowser(URI.create(attachment.getFileUrl()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});

	}

	@Override
	public final String getXMLFilename() {
		return "/com/prilelia/desktop/controller/attachment.fxml";
	}

	public Attachment getAttachment() {
		return attachment;
	}
}
