package com.prilelia.desktop.controller

// Constructible from outside only through the byte-taking constructor.
class DefaultConstructorMarker private constructor() {
    /**
     * The byte value is ignored; every instance is alike.
     */
    constructor(marker: Byte) : this()
}
