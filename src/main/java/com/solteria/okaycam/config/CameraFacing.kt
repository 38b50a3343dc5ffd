/*
 * Names the two directions a camera lens can face, front and back.
 */
package com.solteria.okaycam.config

enum class CameraFacing {
    FRONT,
    BACK
}
