/*
 * One-method callback contract; implementers supply viewWillAppear for callers to invoke.
 */
package com.prilelia.desktop.controller.settings

interface ViewWillAppearListener {
    fun viewWillAppear()
}
