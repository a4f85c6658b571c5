/*
 * Draws data series as lines with dotted points over optional coloured band rectangles on one
 * Canvas. The y range is computed once from the non-null values and the bands, and bands and
 * points all pass through the same yOf mapping. x depends only on a sample's index.
 */
package com.dordatro.healthdiary.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Line chart on a point axis: points are spaced evenly across the width
 * regardless of gaps between measurements. Draws one background band per entry
 * of [bands]. Null samples are skipped.
 */
@Composable
fun LineChart(
    series: List<ChartSeries>,
    modifier: Modifier = Modifier.fillMaxWidth().height(200.dp),
    bands: List<ClinicalBand> = emptyList(),
) {
    // One flattened list gives every series a shared y scale, and dropping nulls keeps gaps from
    // affecting the range.
    val all = series.flatMap { it.values }.filterNotNull()
    // This return also keeps all.min() below from throwing on an empty list.
    if (all.isEmpty() && bands.isEmpty()) return

    val minY: Float
    val maxY: Float
    if (bands.isNotEmpty()) {
        // Only the first band's low and the last band's high set the bounds, widened to take in
        // any data outside them.
        minY = minOf(bands.first().low, all.minOrNull() ?: bands.first().low)
        maxY = maxOf(bands.last().high, all.maxOrNull() ?: bands.last().high)
    } else {
        val rawMin = all.min()
        val rawMax = all.max()
        // Adds 8% padding on each side, so values 50..100 give the range 46..108. If every value
        // is 0, maxY is coerced to 1.
        minY = rawMin * 0.92f
        maxY = (rawMax * 1.08f).coerceAtLeast(minY + 1f)
    }
    // Keeps the divisor in yOf positive even when the bounds are equal.
    val span = (maxY - minY).coerceAtLeast(1f)

    Canvas(modifier) {
        val w = size.width
        val h = size.height

        // Maps a value to a canvas y coordinate (larger values are higher up)
        fun yOf(v: Float) = h - ((v - minY) / span) * h

        // Reference bands drawn as background fields
        for (band in bands) {
            // Clamping cuts a band that reaches past the range off at the canvas edge.
            val topY = yOf(band.high.coerceIn(minY, maxY))
            val bottomY = yOf(band.low.coerceIn(minY, maxY))
            drawRect(
                color = BandColors.of(band.level),
                topLeft = Offset(0f, topY),
                size = Size(w, (bottomY - topY).coerceAtLeast(0f)),
            )
        }

        // Every series uses the x step of the longest one, so 5 samples on 400 px give stepX 100.
        // Forcing n to at least 2 avoids dividing by zero.
        val n = series.maxOfOrNull { it.values.size }?.coerceAtLeast(2) ?: 2
        val stepX = w / (n - 1).toFloat()

        for (s in series) {
            // Index i is kept, so a null leaves its slot empty and the line joins straight across
            // it.
            val points = s.values.mapIndexedNotNull { i, v ->
                v?.let { Offset(i * stepX, yOf(it)) }
            }
            // A single point gets no path but still gets its dot below.
            if (points.size >= 2) {
                val path = Path().apply {
                    moveTo(points.first().x, points.first().y)
                    for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
                }
                drawPath(path, s.color, style = Stroke(width = 4.5f, cap = StrokeCap.Round))
            }
            for (p in points) {
                // The white circle under the coloured one leaves a 1.5 px ring around each point.
                drawCircle(Color.White, radius = 6f, center = p)
                drawCircle(s.color, radius = 4.5f, center = p)
            }
        }
    }
}
