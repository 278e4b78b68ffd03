package com.prilelia.desktop.foundation

internal class ResetAction(private val owner: HtmlCallback) : () -> Unit {
    override fun invoke() {
        owner.reset()
    }
}
