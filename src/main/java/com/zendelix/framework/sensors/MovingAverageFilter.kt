package com.zendelix.framework.sensors

import java.util.Arrays

/**
 * Circular buffer class used to filter noisy sensors such as aximuth.
 * Discard old values and compute the average of the 'windowSize' last inserted values.
 */
class MovingAverageFilter(private val windowSize: Int) {

    /**
     * This block runs before the property initializers below, which then reassign the same
     * defaults, so those defaults must stay equal to what init() sets.
     */
    init {
        init()
    }

    private lateinit var historyValues: FloatArray
    private var currentIndex = 0
    private var currentSum = 0.0f
    private var windowFilled = false

    /**
     * Return true when window is full of value, false otherwise. If false average is not reliable.
     *
     * @return Was the buffer completely filled with data
     */
    val isReliable: Boolean
        get() = windowFilled

    /**
     * Compute the average of buffered values.
     *
     * @return the average of buffered values
     */
    val average: Float
        get() = currentSum / (if (windowFilled) windowSize else currentIndex)


    /**
     * Add a value into the buffer
     *
     *
     *
     * If the value added was the last one needed to completely fill the buffer,
     * the window is flagged as reliable then, and until [.reset] is called.
     *
     *
     * @param value The value to add
     * @return The averaged value
     */
    fun smooth(value: Float): Float {
        // A NaN input clears the whole window and is passed back, so callers must handle NaN
        // results.
        if (value.isNaN()) {
            // Received empty value, resets the filter
            init()
            return Float.NaN
        }
        // Once the window is full, currentIndex points at the oldest value, which is overwritten
        // just below.
        if (windowFilled) {
            // Buffer is full, dequeue oldest value
            currentSum -= historyValues[currentIndex]
        }

        // Add new value
        currentSum += value
        historyValues[currentIndex] = value
        currentIndex++
        if (currentIndex == historyValues.size) {
            // Cursor reached the end, wraps to the beginning
            currentIndex = 0
            // This stays true until reset() or a NaN input.
            windowFilled = true
        }
        // Before the window fills, the sum is divided by the count so far; e.g. a window of 4
        // holding 2 and 4 gives 3.
        return average
    }

    /**
     * Clear buffer and reset index
     *
     *
     * Also clears the reliably flag
     */
    fun reset() {
        init()
    }

    /**
     * Initialize the buffer
     */
    private fun init() {
        historyValues = FloatArray(windowSize)
        Arrays.fill(historyValues, Float.NaN)
        currentIndex = 0
        currentSum = 0.0f
        windowFilled = false
    }
}
