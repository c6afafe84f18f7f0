/*
 * Logs messages to Logcat and, once enableLogging succeeds, also appends them to a monthly text
 * file in a directory under the app's primary external files dir. Enabling or disabling logging
 * prunes files that are two or more months old. getLogUriFile zips the previous and current month
 * files and shares the archive through a FileProvider. Until enableLogging runs with
 * DriveKit.applicationContext set, i and e can only print to the console.
 */
package com.melnebex.drivekit.core

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.melnebex.drivekit.core.utils.ZipUtils
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Calendar
import java.util.Date

object DriveKitLog {

    /**
     * Set together with isLoggingEnabled by both enableLogging and disableLogging.
     */
    private var writeLog = false
    @JvmField
    var isLoggingEnabled = false
    @JvmField
    var showInConsole = true
    private var currentLogFile: File? = null
    internal var logDirectory: File? = null
    /**
     * The age in months, measured with the month-count scale in cleanFiles, at which a log file is
     * deleted.
     */
    private const val LOG_MONTHS_FILE_EXPIRATION = 2
    const val ZIP_FILENAME = "dk-logs.zip"

    internal fun enableLogging(logPath: String, showInConsole: Boolean = true) {
        // When storage is not mounted writable, nothing changes, and file writing keeps its
        // previous state.
        if (isExternalStorageWritable() && isExternalStorageReadable()) {
            buildDirectory(logPath).also { dir ->
                if (!dir.exists()) {
                    // mkdir creates only the last path segment under the external files dir.
                    dir.mkdir()
                }
                logDirectory = dir
                // The file name is fixed when logging is enabled, so logs keep going to that
                // month's file until enableLogging runs again.
                currentLogFile = File(dir, buildFileName())
            }
            writeLog = true
            this.showInConsole = showInConsole
            isLoggingEnabled = true
            cleanFiles()
        }
    }

    internal fun disableLogging(showInConsole: Boolean = true) {
        writeLog = false
        isLoggingEnabled = false
        this.showInConsole = showInConsole
        // logDirectory and currentLogFile are kept, so pruning still covers a directory set by an
        // earlier enable.
        cleanFiles()
    }

    fun i(tag: String, message: String) {
        if (showInConsole) {
            Log.i(tag, message)
        }

        // File output needs writeLog to be set and a current file to exist.
        if (writeLog && currentLogFile != null) {
            writeLog("INFO : ${Date()} : $tag : $message")
        }
    }

    fun e(tag: String, message: String) {
        if (showInConsole) {
            Log.e(tag, message)
        }

        if (writeLog && currentLogFile != null) {
            writeLog("ERROR : ${Date()} : $tag : $message")
        }
    }

    private fun writeLog(log: String) {
        try {
            // The file is reopened in append mode for every line, and use closes the whole writer
            // chain. Exceptions are printed and swallowed.
            val fileOutputStream = FileOutputStream(currentLogFile, true)
            val outputStreamWriter = OutputStreamWriter(fileOutputStream)
            val bufferedWriter = BufferedWriter(outputStreamWriter)
            bufferedWriter.use {
                bufferedWriter.append(log)
                bufferedWriter.newLine()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun buildDirectory(logPath: String): File {
        // Takes the first external files dir, the primary storage, and throws if
        // DriveKit.applicationContext is still null.
        val dirs = ContextCompat.getExternalFilesDirs(DriveKit.applicationContext!!, null)
        return File(dirs[0].absolutePath + "/" + logPath)
    }

    private fun buildFileName(): String {

        val calendar = Calendar.getInstance()
        return computeFileName(calendar)
    }

    private fun buildPreviousMonthFileName(): String {

        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MONTH, -1)
        return computeFileName(calendar)
    }

    private fun computeFileName(calendar: Calendar): String {
        // Calendar.MONTH is zero-based, so March (index 2) gives log-YYYY-3.txt without zero
        // padding.
        return "log-${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH) + 1}.txt"
    }

    private fun isExternalStorageReadable(): Boolean {
        return setOf(Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY)
            .contains(Environment.getExternalStorageState())
    }

    private fun isExternalStorageWritable(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    private fun cleanFiles() {

        val calendar = Calendar.getInstance()
        // Counts months as year*12 plus month (1 to 12), the same scale used for the file names.
        // In March of year Y this gives Y*12+3. log-Y-1 is 2 months old and gets deleted, log-Y-2
        // is 1 month old and is kept, and log-(Y-1)-12 gives Y*12, which is 3 months old and gets
        // deleted.
        val now = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH) + 1
        // The two groups capture the year and month that are compared below.
        val regex = "^log-(\\d{4})-(\\d{1,2}).txt$".toRegex()

        logDirectory?.also { logDirectory ->
            logDirectory.list { _, name ->
                name.matches(regex)
            }?.forEach { filename ->
                File(this.logDirectory, filename).also { file ->
                    if (file.exists()) {
                        regex.find(filename)
                            ?.destructured?.also { (year, month) ->
                                year.toIntOrNull()?.also { yearInt ->
                                    month.toIntOrNull()?.also { monthInt ->
                                        if (now - (yearInt * 12 + monthInt) >= LOG_MONTHS_FILE_EXPIRATION) {
                                            try {
                                                // A false return is turned into an exception, so
                                                // failures go through the catch and are logged as
                                                // errors.
                                                if (!file.delete()) throw IOException("delete returned false")
                                                i(
                                                    DriveKitCoreConstants.TAG,
                                                    "Log file deleted : $filename"
                                                )
                                            } catch (e: IOException) {
                                                this.e(
                                                    DriveKitCoreConstants.TAG,
                                                    "Cannot delete file : $filename with reason : $e"
                                                )
                                            }
                                        }

                                    }
                                }
                            }
                    }
                }

            }
        }
    }

    private fun getZippedLogUriFiles(context: Context): Uri? {
        val list = mutableListOf<File>()
        // The previous month's file is added only if it exists, and the current file only if
        // logging set one.
        File(logDirectory, buildPreviousMonthFileName()).also {
            if (it.exists()) {
                list.add(it)
            }
        }
        currentLogFile?.also {
            list.add(it)
        }
        val outputFile = File(logDirectory, ZIP_FILENAME)
        ZipUtils.zip(list, outputFile).also {
            // A null is returned only when the zip neither exists nor can be read. getUriForFile
            // needs a FileProvider registered under the authority packageName + ".provider".
            return if (!it.exists() && !it.canRead()) {
                null
            } else {
                FileProvider.getUriForFile(
                    context,
                    context.packageName + ".provider",
                    it
                )
            }
        }
    }

    /**
     * Returns null whenever logging is disabled, even if log files remain on disk.
     */
    fun getLogUriFile(context: Context): Uri? {
        return if (isLoggingEnabled) {
            getZippedLogUriFiles(context)
        } else {
            null
        }
    }
}
