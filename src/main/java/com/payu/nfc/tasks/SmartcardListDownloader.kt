/*
 * Downloads a text file into the app's files directory on one background thread, or returns the
 * copy already stored there. execute may run only once per instance. It marks the task RUNNING,
 * stores the params on taskRunner, submits future to the executor and then shuts the executor
 * down. downloadSmartcardList reads the URL from the first param and copies the body in 4096-byte
 * chunks. It checks the shared cancelled flag before each write, and on cancellation or an
 * exception it closes the streams, deletes the partial file held in downloadedFile and returns
 * null.
 */
package com.payu.nfc.tasks

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Bundle
import com.payu.assetprovider.task.base.TaskCallback
import com.payu.assetprovider.task.base.TaskFuture
import com.payu.nfc.tasks.base.NfcTaskStatus
import com.payu.nfc.utils.FileUtils
import com.payu.nfc.utils.NfcAtrUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SmartcardListDownloader(
    val context: Context, val bankAppsParams: Bundle?
) {

    /**
     * Set to the target file before the connection opens, so the cancel and error paths can find
     * and delete a partly written file; it is also the value returned on success.
     */
    var downloadedFile: File? = null
    val utilsLogger: Logger = LoggerFactory.getLogger(NfcAtrUtils::class.java)

    /**
     * Volatile so a status written by the thread that calls execute is visible to the background
     * thread and to other readers.
     */
    @Volatile
    var status: NfcTaskStatus = NfcTaskStatus.PENDING
    /**
     * Read on every pass of the copy loop; setting it to true stops the download before the next
     * chunk is written, and the partial file is removed.
     */
    val cancelled = AtomicBoolean(false)
    val started = AtomicBoolean(false)

    // Single-thread executor for the background work.
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val mainHandler = Handler(Looper.getMainLooper())
    val taskRunner = TaskCallback(this, 3)
    val future = TaskFuture(this, taskRunner, 4)
    val logger: Logger = LoggerFactory.getLogger(SmartcardListDownloader::class.java)

    fun execute(vararg params: String?) {
        // compareAndSet makes a second call, from any thread, throw IllegalStateException instead
        // of submitting the work again.
        check(started.compareAndSet(false, true)) { "Task already started" }
        status = NfcTaskStatus.RUNNING
        taskRunner.params = params
        executor.execute(future)
        // shutdown still lets the already submitted future run, but the executor rejects any later
        // task; together with started, each instance downloads at most once.
        executor.shutdown()
    }

    companion object {
        /**
         * The same name is used for the cache check and for the download target, so after one
         * complete download later calls return the stored file without touching the network.
         */
        private const val FILE_NAME = "smartcard_list.txt"
    }

    /**
     * Returns the cached smartcard list, or downloads it from the URL in the first parameter.
     * Returns null when the download fails or is cancelled.
     */
    @Suppress("UNCHECKED_CAST")
    fun downloadSmartcardList(vararg params: Any?): File? {
        val urls = params as Array<String?>
        val nfcLogger = FileUtils.logger

        val filesDir: File = context.filesDir
        val existingFile = File(filesDir, FILE_NAME)

        // Only existence is checked, so any file with this name, even an empty one, is returned as
        // is.
        if (existingFile.exists()) {
            return existingFile
        }

            // This indexing sits outside the try block, so empty params throw here rather than
            // returning null.
            val urlString = urls[0]
            if (urlString != null) {
                var connection: HttpURLConnection? = null
                var input: BufferedInputStream? = null
                var output: FileOutputStream? = null
                try {
                    val newFile = File(context.filesDir, FILE_NAME)
                    downloadedFile = newFile

                    connection = URL(urlString).openConnection() as HttpURLConnection
                    connection.connect()

                    val responseCode = connection.responseCode
                    // Only 200 is accepted; any other code is logged and returns null before the
                    // output file is ever opened.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        input = BufferedInputStream(connection.inputStream)
                        output = FileOutputStream(newFile)

                        val buffer = ByteArray(4096)
                        var bytesRead: Int

                        // read returns -1 at end of stream; a 10000-byte body arrives as 4096,
                        // 4096 and 1808 bytes, then -1.
                        while ((input.read(buffer).also { bytesRead = it }) != -1) {
                            if (cancelled.get()) {
                                input.close()
                                output.close()
                                val file = downloadedFile
                                if (file != null && file.exists()) {
                                    val isFileDeleted = file.delete()
                                    if (isFileDeleted) {
                                        nfcLogger.debug("File deleted successfully.")
                                    } else {
                                        nfcLogger.debug("Failed to delete the file.")
                                    }
                                }
                                return null
                            }
                            // Writes only bytesRead bytes, because the last chunk is usually
                            // shorter than the buffer.
                            output.write(buffer, 0, bytesRead)
                        }

                        output.close()
                        input.close()
                        return downloadedFile
                    } else {
                        val responseMessage = connection.responseMessage
                        logger.debug("Server returned HTTP $responseCode: $responseMessage")
                        return null
                    }
                } catch (e: Exception) {
                    // A bad URL, a connection failure or a write error all land here; close
                    // failures are ignored, the partial file is deleted, and control falls through
                    // to the final return null.
                    logger.debug(e.message + "Error: ")
                    runCatching { input?.close() }
                    runCatching { output?.close() }

                    val file = downloadedFile
                    if (file != null && file.exists()) {
                        val isFileDeleted = file.delete()
                        if (isFileDeleted) {
                            nfcLogger.debug("File deleted successfully.")
                        } else {
                            nfcLogger.debug("Failed to delete the file.")
                        }
                    }
                } finally {
                    // Runs on every path, including the early returns inside the try block.
                    connection?.disconnect()
                }
            }
            return null
    }

}
