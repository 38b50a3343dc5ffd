package com.solteria.okaycam.utils

import kotlin.math.roundToInt

/**
 * Extension function to convert [0.0-1.0] percentage values to [0-100] and round.
 */
fun Number.toIntPercent(): Int {
    // 0.456 gives 46. Input is not clamped, so 1.5 gives 150.
    return (this.toDouble() * 100).roundToInt()
}
