package com.prilelia.desktop.view.templates

/**
 * @property[canDropOnto] This state allows dropping directly on the element. In turn, the above
 * and below properties don't matter anymore.
 * @property[canDropAbove] This state allows dropping above the element. Refer to above for whether
 * this matters.
 * @property[canDropBelow] This state allows dropping below the element. Refer to above for whether
 * this matters.
 */
class DropState(val canDropOnto: Boolean, val canDropAbove: Boolean, val canDropBelow: Boolean)
