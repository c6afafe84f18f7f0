/*
 * Writes the given files into one zip at output, each as an entry named by its file name alone,
 * and returns output. Two files with the same name make putNextEntry throw a ZipException.
 */
package com.melnebex.drivekit.core.utils

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtils {

    fun zip(files: List<File>, output: File): File {
        ZipOutputStream(output.outputStream()).use { zip ->
            files.forEach { file ->
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return output
    }
}
