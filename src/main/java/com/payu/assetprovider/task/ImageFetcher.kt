/*
 * Downloads one image from a URL and returns it either as a picture drawable, when the URL path
 * contains "svg", or as a bitmap scaled down toward 512 pixels. An instance can be used only once.
 * execute sets the started flag and stores the string params on the TaskCallback. It then hands
 * the TaskFuture, built around that callback, to a one-thread executor and shuts the executor down
 * straight away. In the companion, fetchImageDetails does the connection and decoding, and
 * calculateInSampleSize picks the downscale factor from the bounds read in a first decode pass.
 */
package com.payu.assetprovider.task

import android.graphics.BitmapFactory
import android.graphics.drawable.PictureDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.URLUtil
import com.payu.assetprovider.enums.DrawableType
import com.payu.assetprovider.enums.ImageType
import com.payu.assetprovider.model.ImageDetails
import com.payu.assetprovider.task.base.TaskCallback
import com.payu.assetprovider.task.base.TaskFuture
import com.payu.base.listeners.OnFetchImageListener
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ImageFetcher(@JvmField val listener: OnFetchImageListener) {

    /**
     * Starts at 1 and execute sets it to 2. It is volatile, so a write on the calling thread is
     * visible to any other thread that reads it.
     */
    @Volatile
    @JvmField
    var state: Int = 1

    /**
     * Guards execute so each instance runs at most once. Because of compareAndSet, only one of two
     * racing calls can pass; the other throws IllegalStateException from check.
     */
    @JvmField
    val started = AtomicBoolean(false)

    @JvmField
    val cancelled = AtomicBoolean(false)

    /**
     * Has one worker thread. execute shuts it down right after submitting, so it takes no second
     * task, and its thread ends once the submitted load finishes.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmField
    val resultCallback = TaskCallback(this, 0)

    /**
     * execute submits this to the executor. It is built with resultCallback, whose params execute
     * fills in before submitting.
     */
    @JvmField
    val loader = TaskFuture(this, resultCallback, 1)

    fun execute(vararg params: String?) {
        check(started.compareAndSet(false, true)) { "Task already started" }
        state = 2
        // This write comes before the executor submission, so under Java executor memory rules it
        // is visible to the task when the task runs on the worker thread.
        resultCallback.params = params
        executor.execute(loader)
        executor.shutdown()
    }

    companion object {

        @JvmStatic
        fun calculateInSampleSize(options: BitmapFactory.Options): Int {
            // Raw height and width of image
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1
            val requiredWidth = 512
            val requiredHeight = 512

            // If both sides are at most 512, the factor stays 1. For example, 600 wide by 400 high
            // enters the loop, but its half width of 300 already fails the test, so it still
            // returns 1.
            if (height > requiredHeight || width > requiredWidth) {
                val halfHeight: Int = height / 2
                val halfWidth: Int = width / 2
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // half height and half width at least as large as the required height and width.
                while (halfHeight / inSampleSize >= requiredHeight && halfWidth / inSampleSize >= requiredWidth) {
                    inSampleSize *= 2
                }
            }
            return inSampleSize
        }

        @JvmStatic
        @Throws(MalformedURLException::class)
        fun fetchImageDetails(params: Array<Any?>): ImageDetails {
            val urls = params as Array<String?>
            // Only the first element is used. An empty array, or a string that URLUtil rejects,
            // skips straight to the log line and an empty ImageDetails.
            if (urls.isNotEmpty() && URLUtil.isValidUrl(urls[0].toString())) {
                val url = URL(urls[0])
                var connection: HttpURLConnection? = null
                return try {
                    connection = url.openConnection() as HttpURLConnection
                    connection.connect()
                    // The search is case-sensitive for lowercase "svg" anywhere in the path. So
                    // "/a.SVG" takes the bitmap branch, and "/svg/a.png" takes the SVG branch.
                    val isSVGImage = url.path.contains(ImageType.SVG.name.lowercase(), false)
                    if (isSVGImage) {
                        val picture = com.caverock.androidsvg.SVG.getFromInputStream(connection.inputStream).renderToPicture()
                        ImageDetails(drawableType = DrawableType.PictureDrawable, image = PictureDrawable(picture))
                    } else {
                        // First pass reads only the bounds, second pass decodes the scaled bitmap
                        val options = BitmapFactory.Options()
                        options.inJustDecodeBounds = true
                        // The bounds-only decode uses up this stream, so a second connection is
                        // opened for the real decode. The first is disconnected before
                        // reassignment, which leaves finally to close only the second.
                        BitmapFactory.decodeStream(connection.inputStream, null, options)
                        connection.disconnect()
                        connection = url.openConnection() as HttpURLConnection
                        connection.connect()
                        val decodeOptions = BitmapFactory.Options()
                        decodeOptions.inSampleSize = calculateInSampleSize(options)
                        decodeOptions.inJustDecodeBounds = false
                        // BitmapFactory.decodeStream returns null for data it cannot decode, and
                        // that null is passed on as the image.
                        ImageDetails(
                            drawableType = DrawableType.Bitmap,
                            image = BitmapFactory.decodeStream(connection.inputStream, null, decodeOptions)
                        )
                    }
                } catch (exception: Exception) {
                    // Any exception during connect, SVG parsing or decoding is logged and gives an
                    // empty ImageDetails. The finally block still disconnects whichever connection
                    // is current.
                    Log.d(ImageFetcher::class.simpleName, "Exception while Fetching Image : " + exception.message)
                    ImageDetails()
                } finally {
                    connection?.disconnect()
                }
            }
            Log.d(ImageFetcher::class.simpleName, "Exception invalid url  ")
            return ImageDetails()
        }
    }
}
