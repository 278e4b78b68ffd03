/*
 * Holds one file entry of a Google Drive JSON response, with Permission holding the type and role
 * of each sharing entry; isFolder tells a folder from a file by its MIME type.
 */
package com.prilelia.common.json.googledrive;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Google Drive JSON response.
 */
public class GoogleDriveFile {

    public String id;
    public String name;
    public String mimeType;
    public boolean shared;
    public List<Permission> permissions;
    public String webViewLink;
    public String webContentLink;
    public String iconLink;
    public String modifiedTime;
    public long version;
    public long size;

    public boolean isFolder() {
        // StringUtils.equals accepts null, so an entry with no mimeType counts as a file and
        // raises no exception.
        return StringUtils.equals(mimeType, "application/vnd.google-apps.folder");
    }

    /**
     * Google Drive JSON response.
     */
    public static class Permission {

        public String type;
        public String role;
    }
}
