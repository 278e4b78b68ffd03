package com.prilelia.common.json.googledrive;

import java.util.List;

/**
 * Google Drive JSON response.
 */
public class GoogleDriveFileList {

    public List<GoogleDriveFile> files;
    /**
     * Token for fetching the next page; absent on the last page.
     */
    public String nextPageToken;
}
