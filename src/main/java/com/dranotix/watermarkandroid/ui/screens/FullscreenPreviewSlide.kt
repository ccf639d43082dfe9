package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableIntState

/**
 * After a swipe to the next or previous item, offset the new content toward
 * the swipe direction, then spring it back to rest.
 */
internal suspend fun slideContentIn(slide: Animatable<Float, AnimationVector1D>, pendingDir: MutableIntState) {
    if (pendingDir.intValue != 0) {
        val dir = pendingDir.intValue
        // Starting 0.4 of the way toward the swipe side, e.g. dir 1 snaps to 0.4f, before
        // springing back to 0f.
        slide.snapTo(dir * 0.4f)
        // Cleared before the spring so a later call does nothing until another swipe sets it.
        pendingDir.intValue = 0
        slide.animateTo(0f, spring<Float>(dampingRatio = 0.85f, stiffness = 400f))
    }
}
