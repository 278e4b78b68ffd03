/*
 * Handles the end of a Google Drive upload for an attachment list: on success it hands an HTML
 * chip linking the file to the view's status listener, if one is set, on failure it shows an error
 * dialog, and it closes the given stage in both cases.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.common.json.AttachmentEntity
import com.prilelia.desktop.foundation.DialogUtils
import javafx.stage.Stage

class DriveUploadCallback(private val view: AttachmentListHandler, private val stage: Stage) : (AttachmentEntity, Throwable?) -> Unit {

    // On success passes a Google Drive chip linking the uploaded file, otherwise shows the error; closes the stage either way.
    override fun invoke(attachment: AttachmentEntity, e: Throwable?) {
        if (e == null) {
            view.onStatusChange?.invoke("<div class=\"gmail_chip gmail_drive_chip\" style=\"width:396px;height:18px;max-height:18px;background-color:#f5f5f5;padding:5px;color:#222;font-family:arial;font-style:normal;font-weight:bold;font-size:13px;border:1px solid #ddd;line-height:1\"><a href=\"${escapeHtml(attachment.fileUrl)}\" target=\"_blank\" style=\"display:inline-block;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;text-decoration:none;padding:1px 0px;border:none;width:100%\"><img style=\"vertical-align: bottom; border: none;\" src=\"https://drive-thirdparty.googleusercontent.com/16/type/application/pdf\"><span dir=\"ltr\" style=\"color:#15c;text-decoration:none;vertical-align:bottom\"> ${escapeHtml(attachment.title)}</span></a></div>")
        }
        else {
            DialogUtils.showError("Google Drive Upload", e)
        }
        stage.close()
    }

    /**
     * Turns any value into HTML-safe text, with null becoming the text null; the ampersand is
     * replaced first so the entities added by later steps are not escaped again, e.g. a<b becomes
     * a&lt;b and not a&amp;lt;b.
     */
    private fun escapeHtml(value: Any?): String =
        value.toString()
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
}
