package com.prilelia.desktop.view.edit

/**
 * Has no members; the byte constructor only makes the private one reachable.
 */
class EditViewHelper private constructor() {
    /**
     * The byte is ignored; it only tells this apart from the private constructor.
     */
    constructor(marker: Byte) : this()
}
