package com.prilelia.common.json.googledrive;

import com.prilelia.common.json.AttachmentEntity;

/**
 * Result of the file upload process. See code that uses this class for details.
 */
public class UploadResult {
    public String fileId;
    /**
     * Spelled with a lowercase c, unlike GoogleDriveFile.webContentLink, so callers must use this
     * exact name.
     */
    public String webcontentLink;
    public AttachmentEntity attachmentEntity;

    /**
     * Constructor that sets all the members.
     *
     * @param fileId         File ID.
     * @param webcontentLink URL.
     * @param attachmentEntity Viewable entity.
     */
    public UploadResult(String fileId, String webcontentLink, AttachmentEntity attachmentEntity) {
        this.fileId = fileId;
        this.webcontentLink = webcontentLink;
        this.attachmentEntity = attachmentEntity;
    }
}
