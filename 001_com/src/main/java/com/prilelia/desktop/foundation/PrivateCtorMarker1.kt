/*
 * Only the public Byte constructor creates instances, and it ignores its argument.
 */
package com.prilelia.desktop.foundation

class PrivateCtorMarker1 private constructor() {
    constructor(marker: Byte): this()
}
