package com.prilelia.desktop.model;

import java.io.IOException;

final class ImageDownloadTask implements Runnable {

    private WeblinkImageCache owner;
    private String url;
    private boolean systemIcon;
    private boolean notifyOnDone;

    ImageDownloadTask(
            WeblinkImageCache owner,
            String url, boolean systemIcon,
            boolean notifyOnDone) {
        this.owner = owner;
        this.url = url;
        this.systemIcon = systemIcon;
        this.notifyOnDone = notifyOnDone;
    }

    @Override
    public void run() {
        try {
            url = owner.downloadAndStore(url, systemIcon);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            synchronized (owner) {
                owner.pendingUrls.remove(url);
            }
        }

        if (notifyOnDone) {
            synchronized (owner) {
                owner.notify();
            }
        }
    }

}
