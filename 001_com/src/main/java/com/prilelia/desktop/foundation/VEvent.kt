/*
 * Writes one event's property lines with CRLF endings between BEGIN and END VEVENT lines.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.persistency.LineContent

class VEvent(val properties:List<LineContent>)  {
    /**
     * On duplicate names the last property wins here, but serialize still writes all of them.
     */
    val propertyMap: Map<String, LineContent> = properties.associateBy { it.name }

    fun serialize():String {
        val sb = StringBuilder("BEGIN:VEVENT\r\n")
        sb.append(properties.joinToString(separator = "") { it.serialize() + "\r\n" })
        sb.append("END:VEVENT\r\n")
        return sb.toString()
    }

}
