/*
 * A circular track with an arc from twelve o'clock, clockwise, for the progress (0 to 1), and the
 * content centred inside the ring.
 */
package com.landavo.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/** 环形进度:底环 + 进度弧,内容居中。 */
@Composable
fun ProgressRing(
    progress: Float,
    modifier: Modifier = Modifier,
    stroke: Dp,
    content: @Composable () -> Unit,
) {
    val track = MaterialTheme.colorScheme.surfaceVariant
    val arc = MaterialTheme.colorScheme.primary
    Box(modifier, contentAlignment = Alignment.Center) {
        // The stroke is centred on the circle's edge, so half of it is inset to stay inside.
        Canvas(Modifier.fillMaxSize().padding(stroke / 2)) {
            val width = stroke.toPx()
            drawArc(track, 0f, 360f, useCenter = false, style = Stroke(width))
            drawArc(arc, -90f, 360f * progress, useCenter = false,
                style = Stroke(width, cap = StrokeCap.Round))
        }
        content()
    }
}
