package com.prilelia.common.json;

/**
 * What Google uses to attach documents.
 */
public class AttachmentEntity {
    /**
     * Fields stay null until set; nothing here fills or checks them.
     */
    public String title;
    public String mimeType;
    public String iconLink;
    public String fileId;
    public String fileUrl;
}
