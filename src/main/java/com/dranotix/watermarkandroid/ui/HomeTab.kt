/*
 * Declares four tabs; their declaration order fixes each entry's ordinal and the order of
 * values().
 */
package com.dranotix.watermarkandroid.ui

enum class HomeTab { Templates, Layers, Photo, Location }
