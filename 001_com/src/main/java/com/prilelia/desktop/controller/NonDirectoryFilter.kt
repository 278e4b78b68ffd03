/*
 * Predicate that passes any Path which Files.isDirectory does not report as a directory.
 */
package com.prilelia.desktop.controller

import java.nio.file.Files
import java.nio.file.Path

internal object NonDirectoryFilter : (Any?) -> Boolean {
    override fun invoke(obj: Any?): Boolean {
        val file = obj as Path
        return !Files.isDirectory(file)
    }
}
