package com.payu.assetprovider.task.base

import com.payu.assetprovider.task.ImageFetcher
import com.payu.nfc.tasks.SmartcardListDownloader
import java.util.concurrent.Callable

/** The background work of a task: kind 0 fetches an image, kind 3 downloads the smartcard list. */
class TaskCallback(val owner: Any, val kind: Int) : Callable<Any?> {
    @Volatile
    var params: Array<out Any?> = emptyArray()

    override fun call(): Any? = when (kind) {
        0 -> ImageFetcher.fetchImageDetails(arrayOf(*params))
        else -> (owner as SmartcardListDownloader).downloadSmartcardList(*params)
    }
}
