package com.payu.assetprovider.task.base

import com.payu.assetprovider.model.ImageDetails
import com.payu.assetprovider.task.ImageFetcher
import com.payu.checkoutpro.handlers.DispatchRunnable
import com.payu.nfc.tasks.SmartcardListDownloader

/** Runs a [TaskCallback] and posts its result to the owner's main handler: kind 1 an image, kind 4 the smartcard list. */
class TaskFuture(val owner: Any, callable: TaskCallback, val kind: Int) : java.util.concurrent.FutureTask<Any?>(callable) {
    override fun done() {
        val result = if (isCancelled) null else runCatching { get() }.getOrNull()
        if (kind == 1) {
            val fetcher = owner as ImageFetcher
            fetcher.state = 3
            // An empty result (failed fetch) reaches nobody: there is nothing to show.
            if ((result as ImageDetails?)?.drawableType != null) {
                fetcher.mainHandler.post(DispatchRunnable(3, fetcher.listener, result))
            }
        } else {
            val downloader = owner as SmartcardListDownloader
            downloader.mainHandler.post(DispatchRunnable(10, downloader, result))
        }
    }
}
