package unnamed

import com.prilelia.desktop.model.db.Calendar

/**
 * Gives newly found calendars distinct colors, taken in turn from a fixed palette.
 */
object CalendarColors {

    private val palette = intArrayOf(
        0x4986E7, 0x16A765, 0xF83A22, 0xFAD165, 0x9A9CFF, 0xFF7537,
        0x42D692, 0xCD74E6, 0x9FC6E7, 0xB3DC6C, 0xF691B2, 0xAC725E
    )

    /**
     * Sets the color (and the original color) of the calendar to the palette entry of the given index.
     */
    @JvmStatic
    fun assignColor(calendar: Calendar, index: Int) {
        val rgb = palette[Math.floorMod(index, palette.size)]
        val r = (rgb shr 16) and 0xFF
        val g = (rgb shr 8) and 0xFF
        val b = rgb and 0xFF
        calendar.colorR = r
        calendar.colorG = g
        calendar.colorB = b
        calendar.origColorR = r
        calendar.origColorG = g
        calendar.origColorB = b
    }
}
