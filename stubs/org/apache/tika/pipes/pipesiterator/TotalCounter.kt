// Stand-in for Apache Tika's TotalCounter (member in no served Tika).
package org.apache.tika.pipes.pipesiterator

class TotalCounter(private val items: Iterable<*>) {
    private var total = -1L

    fun startTotalCount() {
        total = items.count().toLong()
    }

    fun getTotalCount(): Long = total
}
