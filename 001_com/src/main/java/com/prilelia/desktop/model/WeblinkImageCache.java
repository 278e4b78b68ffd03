package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.CachedWeblinkImage;
import com.prilelia.desktop.persistency.Database;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A global cache for weblink images, so we don't fetch every image every time.
 */
public final class WeblinkImageCache {

    /**
     * The image cache.
     */
    private static WeblinkImageCache instance;


    /**
     * Images by URL.
     */
    private Map<String, CachedWeblinkImage> imagesByUrl =
            new TreeMap<String, CachedWeblinkImage>();

    /**
     * Currently started downloads.
     */
    Set<String> pendingUrls = new HashSet<String>();

    public static WeblinkImageCache getInstance() {
        if (instance == null) {
            instance = new WeblinkImageCache();
        }
        return instance;
    }

    public WeblinkImageCache() {
        reload();
    }

    public synchronized void reload() {
        imagesByUrl.clear();

        List<CachedWeblinkImage> images =
                Database.getInstance().selectWhere(CachedWeblinkImage.class,
                        "1=1",
                        null);
        for (CachedWeblinkImage img : images) {
            imagesByUrl.put(img.getUrl(), img);
        }
    }

    public CachedWeblinkImage getCachedImage(String url) {
        if (url == null) {
            return null;
        }

        url = normalizeUrl(url);


        if (url.startsWith("https://")) {
            url = "http://" + url.substring("https://".length());
        }

        return imagesByUrl.get(url);
    }

    public synchronized void fetchAsync(String url, boolean systemIcon, boolean wait) {
        url = normalizeUrl(url);
        if (getCachedImage(url) == null || getCachedImage(url).getImage() == null
                || getCachedImage(url).getImage().length == 0) {
            if (!pendingUrls.contains(url)) {
                pendingUrls.add(url);
                Thread thread = new Thread(new ImageDownloadTask(this, url, systemIcon, wait));
                thread.start();
                if (wait) {
                    try {
                        wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public String downloadAndStore(String url, boolean systemIcon) throws MalformedURLException {
        url = normalizeUrl(url);
        byte[] bytes = download(new URL(url));
        CachedWeblinkImage entry;
        if ((entry = getCachedImage(url)) == null) {
            entry = new CachedWeblinkImage();
        }

        String storedUrl = url.replaceAll("^https://", "http://");

        entry.setUrl(storedUrl);
        entry.setImage(bytes);
        entry.setSystemIcon(systemIcon);
        Database.getInstance().save(entry);
        imagesByUrl.put(storedUrl, entry);
        return url;
    }

    @SneakyThrows
    private static byte[] download(URL url) {
        Logger.getLogger(OkHttpClient.class.getName())
                .setLevel(Level.FINE);
        Request request = new Request.Builder().url(url).build();
        Response response =
                com.prilelia.common.http.OkHttpHelper.getClient().newCall(request)
                        .execute();

        ResponseBody responseBody = response.body();
        try {
            if (!response.isSuccessful()) {
                throw new IOException();
            }

            return responseBody.bytes();
        } finally {
            responseBody.close();
        }
    }

    public List<CachedWeblinkImage> getDisplayableImages(boolean includeSystemIcons) {
        List<CachedWeblinkImage> images =
                new ArrayList<CachedWeblinkImage>(imagesByUrl.values());

        Iterator<CachedWeblinkImage> it = images.iterator();
        while (it.hasNext()) {
            CachedWeblinkImage img = it.next();

            if ((!includeSystemIcons && img.isSystemIcon()) || img.isHiddenByUser()) {
                it.remove();
            }
        }

        return images;
    }

    public static String normalizeUrl(String url) {
        if (url != null &&
                url.startsWith("https://www.ssl-id.de/www.calendar-app.example/")) {
            url = "http://www.calendar-app.example/" +
                    url.substring("https://www.ssl-id.de/www.calendar-app.example/".length());
        }

        return url;
    }

}
