/*
 * Pairs a list of string key-value tags with the text left over.
 */
package com.prilelia.desktop.controller

import kotlin.Pair

class TaggedText(val tags : List<Pair<String, String>>, val remainingText : String)
