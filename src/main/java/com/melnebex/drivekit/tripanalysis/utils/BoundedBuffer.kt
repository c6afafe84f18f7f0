package com.melnebex.drivekit.tripanalysis.utils

/** Keeps the last [capacity] values added, oldest first. */
class BoundedBuffer<T>(private val capacity: Int) : Iterable<T> {
    private val values = ArrayDeque<T>(capacity)

    @Synchronized
    fun add(value: T) {
        if (values.size == capacity) values.removeFirst()
        values.addLast(value)
    }

    /** A copy of the current content. */
    @Synchronized
    fun read(): List<T> = values.toList()

    override fun iterator(): Iterator<T> = read().iterator()
}
