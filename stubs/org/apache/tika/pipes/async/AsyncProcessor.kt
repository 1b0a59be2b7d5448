// Stand-in for Apache Tika's AsyncProcessor total-count step (member in no served Tika).
package org.apache.tika.pipes.async

import org.apache.tika.pipes.pipesiterator.TotalCounter

class AsyncProcessor {
    @JvmField
    var totalToProcess: Long = -1

    companion object {
        @JvmStatic
        fun a(processor: AsyncProcessor, counter: TotalCounter) {
            counter.startTotalCount()
            processor.totalToProcess = counter.getTotalCount()
        }
    }
}
