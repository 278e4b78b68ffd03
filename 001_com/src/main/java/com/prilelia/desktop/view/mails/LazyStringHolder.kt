/*
 * Computes the FontFaceCss string once, on the first getLazyValue call, and returns that cached
 * value afterwards.
 */
@file:JvmName("LazyStringHolder")

package com.prilelia.desktop.view.mails

private val lazyValue: Lazy<String> = lazy(FontFaceCss)

fun getLazyValue(): String {
	return lazyValue.value
}
