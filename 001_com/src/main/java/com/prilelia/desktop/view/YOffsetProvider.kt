/*
 * Gives the integer vertical offset for a given date.
 */
package com.prilelia.desktop.view

import java.util.Date

interface YOffsetProvider {
	fun getYOffsetOfDate(date: Date): Int
}
