package com.prilelia.desktop.model;

final class BytesSource extends CacheSource {

    final byte[] data;
    final String name;
    final String url;

    public BytesSource(byte[] data, String name, String url) {
        this.data = data;
        this.name = name;
        this.url = url;
    }

}
