/*
 * Instances come only from the public Byte constructor, whose argument is ignored.
 */
package com.prilelia.desktop.foundation

class PrivateCtorMarker2 private constructor() {
    constructor(marker: Byte): this()
}
