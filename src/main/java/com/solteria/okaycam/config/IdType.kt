package com.solteria.okaycam.config

/**
 * Document kind; CameraOverlay gives a PASSPORT a taller box than an ID card.
 */
enum class IdType {
    ID,
    PASSPORT
}
