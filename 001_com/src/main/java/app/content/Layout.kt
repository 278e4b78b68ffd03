/*
 * Shares one layout constant, a row height of 28, statically.
 */
package app.content

object Layout {
    @JvmStatic
    val rowHeight: Int = 28
}
