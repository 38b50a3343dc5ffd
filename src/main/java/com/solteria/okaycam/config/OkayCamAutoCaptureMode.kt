package com.solteria.okaycam.config

/**
 * Which sides the auto document capture takes: FULL is front, front with flash and back.
 */
enum class OkayCamAutoCaptureMode {
    FULL,
    FRONT_BACK,
    FRONT_WITH_FLASH,
    FRONT_ONLY
}
