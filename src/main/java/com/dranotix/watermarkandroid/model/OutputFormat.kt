/*
 * Image output formats, each giving file extension, MIME type, display label and whether a quality
 * setting applies.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

@Serializable
enum class OutputFormat(val ext: String, val mime: String, val label: String, val usesQuality: Boolean) {
    JPG("jpg", "image/jpeg", "JPG", true),
    PNG24("png", "image/png", "PNG24", false),
    /**
     * Same extension and MIME type as PNG24; only the name and label differ.
     */
    PNG8("png", "image/png", "PNG8", false),
    WEBP("webp", "image/webp", "WebP", true),
    BMP("bmp", "image/bmp", "BMP", false),
    GIF("gif", "image/gif", "GIF", false),
    TIFF("tiff", "image/tiff", "TIFF", false),
}
