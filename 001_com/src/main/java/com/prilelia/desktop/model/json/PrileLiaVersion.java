package com.prilelia.desktop.model.json;

/**
 * The update JSON of a PrileLia release: build number, news page and the files to download.
 */
public class PrileLiaVersion {
    public int build;
    public String newsurl;
    public DownloadFile[] files = new DownloadFile[0];

    public static class DownloadFile {
        public String filename;
        public String url;
        public String checksum;
        public long size;
    }
}
