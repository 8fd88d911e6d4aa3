package com.example.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Manages pan, zoom, and single-swipe gestures directly on Pointer coordinates
suspend fun AwaitPointerEventScope.detectPageGestures(
    swipeThresholdPx: Float,
    onNextPage: () -> Unit,
    onPreviousPage: () -> Unit,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    // Each call covers one gesture, from first press until every pointer is released.
    awaitFirstDown()
    var totalDragX = 0f
    var swiped = false

    do {
        val event = awaitPointerEvent()
        // Events already consumed elsewhere are skipped, but the loop still runs until release.
        val canceled = event.changes.any { it.isConsumed }
        if (!canceled) {
            // Handle Pan & Pinch zoom
            val zoomChange = event.calculateZoom()
            val panChange = event.calculatePan()
            // While zoomed past 1.05 or pinching, drags pan the page. Otherwise they count towards
            // a swipe.
            if (scale.floatValue > 1.05f || zoomChange != 1f) {
                // Zooming or panning
                val updatedScale = (scale.floatValue * zoomChange).coerceIn(1f, 3.5f)
                scale.floatValue = updatedScale
                if (updatedScale > 1.05f) {
                    offsetX.floatValue = offsetX.floatValue + panChange.x
                    offsetY.floatValue = offsetY.floatValue + panChange.y
                    // Consuming the changes keeps panning from also being read as a swipe.
                    event.changes.forEach { it.consume() }
                } else {
                    // Near 1x the scale keeps adding up small pinch steps; only the offsets reset
                    offsetX.floatValue = 0f
                    offsetY.floatValue = 0f
                }
            } else if (!swiped) {
                // Single drag swipe for navigation
                totalDragX += panChange.x
                // A leftward drag is negative and moves to the next page. The swiped flag allows
                // one page change per gesture.
                if (totalDragX < -swipeThresholdPx) {
                    onNextPage()
                    swiped = true
                    event.changes.forEach { it.consume() }
                } else if (totalDragX > swipeThresholdPx) {
                    onPreviousPage()
                    swiped = true
                    event.changes.forEach { it.consume() }
                }
            }
        }
    } while (event.changes.any { it.pressed })
    
    // Snap back to 1.0 when released near the unzoomed scale
    if (scale.floatValue <= 1.05f) {
        scale.floatValue = 1.0f
        offsetX.floatValue = 0f
        offsetY.floatValue = 0f
    }
}
