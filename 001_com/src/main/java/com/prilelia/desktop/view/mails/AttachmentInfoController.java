/*
 * FXML controller for a dialog that shows one mail attachment's details. After the view has
 * loaded, setAttachment stores the attachment and fills the labels with its file name, content ID,
 * MIME type, disposition and formatted size. onClose hides the window that holds the labels.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.model.db.mails.MailAttachment;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class AttachmentInfoController implements Initializable {
    public Label labelName;
    public Label labelMimeType;
    public Label labelSize;
    public Label labelCID;
    public Label labelContentDisposition;

    private MailAttachment attachment;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    public MailAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MailAttachment attachment) {
        this.attachment = attachment;

        labelName.setText(attachment.filename);
        labelCID.setText(attachment.cid);
        labelMimeType.setText(attachment.mimeType);
        labelContentDisposition.setText(attachment.contentDisposition);
        // The size is the length of the attachment's byte array, so data must be non-null here.
        labelSize.setText(ContactTextUtils.formatFileSize(attachment.data.length));
    }


    public void onClose(ActionEvent actionEvent) {
        labelName.getScene().getWindow().hide();
    }
}
