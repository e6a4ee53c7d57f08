/*
 * Holds fixed map coordinates and two walking routes, and turns them into timed keyframes.
 * Distances use a flat-earth approximation; along finds a point by distance travelled, and walk
 * spreads a minute range over a route's points in proportion to distance, which dayKeyframes joins
 * into one list of four trips.
 */
package app.aldebex.family.demo

import kotlin.math.cos
import kotlin.math.sqrt

/** Anchors and the day's routes. */
object DemoRoutes {

    val HOME: Pair<Double, Double> = 35.7395 to 51.3925
    val MOSQUE: Pair<Double, Double> = 35.74060 to 51.39600
    val PARK: Pair<Double, Double> = 35.73700 to 51.39720

    private val LANE = 35.73950 to 51.39337
    private val ASADI_WEST = 35.73970 to 51.39358
    private val ASADI_BEND = 35.74026 to 51.39517
    private val ASADI_EAST = 35.74037 to 51.39577
    private val LANE_SOUTH = 35.73890 to 51.39350
    private val LANE_END = 35.73852 to 51.39362
    private val ST24_WEST = 35.73843 to 51.39370
    private val ST24_ABBASI = 35.73843 to 51.39556
    private val ST22_ABBASI = 35.73709 to 51.39543
    private val ST22_EAST = 35.73709 to 51.39694

    val toMosque = listOf(HOME, LANE, ASADI_WEST, ASADI_BEND, ASADI_EAST, MOSQUE)

    val toPark = listOf(
        HOME, LANE, LANE_SOUTH, LANE_END, ST24_WEST, ST24_ABBASI, ST22_ABBASI, ST22_EAST, PARK,
    )

    private fun metres(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        // About 111,320 m per degree; longitude shrinks by cos(latitude), so at latitude 35.74 one
        // thousandth of a degree east is roughly 90 m.
        val dLat = (b.first - a.first) * 111_320.0
        val dLon = (b.second - a.second) * 111_320.0 * cos(Math.toRadians(a.first))
        return sqrt(dLat * dLat + dLon * dLon)
    }

    fun length(path: List<Pair<Double, Double>>): Double =
        path.zipWithNext().sumOf { (a, b) -> metres(a, b) }

    /** The point a fraction of the way along the path, measured by distance. */
    fun along(path: List<Pair<Double, Double>>, fraction: Double): Pair<Double, Double> {
        var remaining = length(path) * fraction.coerceIn(0.0, 1.0)
        for ((a, b) in path.zipWithNext()) {
            val segment = metres(a, b)
            // Zero-length segments are passed over, which avoids a division by zero.
            if (remaining <= segment && segment > 0) {
                val t = remaining / segment
                return (a.first + (b.first - a.first) * t) to (a.second + (b.second - a.second) * t)
            }
            remaining -= segment
        }
        // Reached when all segments are zero length or rounding leaves a sliver past the last
        // segment.
        return path.last()
    }

    /** Distance-proportional timing between startMin and endMin. */
    private fun walk(
        path: List<Pair<Double, Double>>,
        startMin: Int,
        endMin: Int,
    ): List<Pair<Int, Pair<Double, Double>>> {
        val total = length(path)
        var walked = 0.0
        // Each point's minute falls from startMin toward endMin by the share of distance walked,
        // truncated: halfway along a 1200-to-1188 walk gives 1194.
        return path.mapIndexed { i, point ->
            if (i > 0) walked += metres(path[i - 1], point)
            (startMin - ((startMin - endMin) * (walked / total)).toInt()) to point
        }
    }

    /** Keyframes of (minute, position) for the day, from 1440 down to 0. */
    fun dayKeyframes(): List<Pair<Int, Pair<Double, Double>>> {
        val home: Pair<Int, Pair<Double, Double>> = 24 * 60 to HOME
        return buildList {
            add(home)
            // Minutes descend through the list: park trip 1200 to 1188, return 1140 to 1128, then
            // mosque trips 150 to 143 and 110 to 103.
            addAll(walk(toPark, 20 * 60, 20 * 60 - 12))
            addAll(walk(toPark.reversed(), 19 * 60, 19 * 60 - 12))
            addAll(walk(toMosque, 2 * 60 + 30, 2 * 60 + 23))
            addAll(walk(toMosque.reversed(), 1 * 60 + 50, 1 * 60 + 43))
            add(0 to HOME)
        }
    }
}
