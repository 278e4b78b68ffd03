/*
 * Adds one file to the zip stream, with an entry name relative to sourceRoot. The whole file is
 * read into memory and written as a single entry, which is then closed.
 */
package com.prilelia.desktop.controller

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal class ZipFileEntryWriter(private val sourceRoot: Path, private val zipStream: ZipOutputStream) : (Any?) -> Unit {
    override fun invoke(obj: Any?) {
        val file = obj as Path
        val entryName = file.toString().substring(sourceRoot.toString().length + 1)
        val entry = ZipEntry(entryName)
        zipStream.putNextEntry(entry)
        val bytes = Files.readAllBytes(file)
        zipStream.write(bytes)
        zipStream.closeEntry()
    }
}
