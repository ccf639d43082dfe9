/*
 * Enumerates the eight screens the UI can show, one constant each.
 */
package com.dranotix.watermarkandroid.ui

enum class Screen { Home, Editor, Resize, Rename, Compare, Locations, History, Settings }
