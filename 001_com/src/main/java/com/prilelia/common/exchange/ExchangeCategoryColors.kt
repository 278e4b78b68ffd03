/*
 * Gives each category color preset an RGB triple, each component in 0 to 255. The fifteen entries
 * up to BLACK are followed by dark versions of the first ten, in the same order.
 */
package com.prilelia.common.exchange

/**
 * The preset colors of Exchange/Outlook categories, in the order of their color codes (preset0 .. preset24).
 */
enum class ExchangeCategoryColors(val red: Int, val green: Int, val blue: Int) {
    /**
     * The ordinal is the preset number: DARK_RED, ordinal 15, is preset15, so reordering entries
     * shifts every later preset.
     */
    RED(231, 161, 162),
    ORANGE(249, 186, 137),
    PEACH(247, 221, 143),
    YELLOW(252, 250, 144),
    GREEN(120, 209, 104),
    TEAL(159, 220, 201),
    OLIVE(198, 210, 176),
    BLUE(157, 183, 232),
    PURPLE(181, 161, 226),
    CRANBERRY(218, 174, 194),
    STEEL(218, 217, 220),
    DARK_STEEL(107, 121, 148),
    GRAY(191, 191, 191),
    DARK_GRAY(111, 111, 111),
    BLACK(79, 79, 79),
    DARK_RED(193, 26, 37),
    DARK_ORANGE(226, 98, 13),
    DARK_PEACH(199, 153, 48),
    DARK_YELLOW(185, 179, 0),
    DARK_GREEN(54, 143, 43),
    DARK_TEAL(50, 155, 122),
    DARK_OLIVE(119, 139, 69),
    DARK_BLUE(40, 88, 165),
    DARK_PURPLE(92, 63, 163),
    DARK_CRANBERRY(147, 68, 107)
}
