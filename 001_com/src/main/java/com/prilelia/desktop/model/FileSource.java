package com.prilelia.desktop.model;

import java.io.File;

final class FileSource extends CacheSource {

    final File file;

    FileSource(File file) {
        this.file = file;
    }

}
