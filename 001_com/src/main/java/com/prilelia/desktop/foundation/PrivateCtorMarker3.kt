/*
 * The public Byte constructor is the only way to create one, and its argument is unused.
 */
package com.prilelia.desktop.foundation

class PrivateCtorMarker3 private constructor() {
    constructor(marker: Byte): this()
}
