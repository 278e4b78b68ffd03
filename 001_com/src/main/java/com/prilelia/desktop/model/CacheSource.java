package com.prilelia.desktop.model;

abstract class CacheSource {

    CacheSource() {
    }

}
