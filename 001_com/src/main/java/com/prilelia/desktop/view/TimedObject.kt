/*
 * Gives an object a single point in time; getTime may return null.
 */
package com.prilelia.desktop.view

import java.util.Date

interface TimedObject {

    fun getTime(): Date?
    
}
