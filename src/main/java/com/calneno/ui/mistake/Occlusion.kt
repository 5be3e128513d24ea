/*
 * Converts occlusion shapes (rectangles, ellipses and polygons) to and from a JSON envelope
 * holding a shapes array. Writing stores each shape's values as given. Reading is lenient: it
 * clamps coordinates to 0..1 and drops shapes it cannot use, so reading back what was written may
 * return fewer or altered shapes. occlusionShapes reads a mistake's extra column this way only
 * when its kind is 1.
 */
package com.calneno.ui.mistake

import com.calneno.data.entity.Mistake
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// JSON type discriminators in the {"shapes":[...]} envelope.
private const val TYPE_RECT = "rect"
private const val TYPE_ELLIPSE = "ellipse"
private const val TYPE_POLY = "poly"

private const val MIN_EXTENT = 0.005 // smallest width/height or radius kept when reading

// Serialize shapes to the {"shapes":[...]} JSON envelope. Wire forms: rect {"t","l","t2","r","b"};
// ellipse {"t","cx","cy","rx","ry"}; poly {"t","pts":[{"x","y"}, ...]}.
fun shapesToJson(shapes: List<OcclusionShape>): String {
    val array = JSONArray()
    // The rect's top goes under "t2" because "t" already holds the type discriminator.
    shapes.forEach { shape ->
        array.put(
            when (shape) {
                is OcclusionShape.Rect -> JSONObject().put("t", TYPE_RECT).put("l", shape.left)
                    .put("t2", shape.top).put("r", shape.right).put("b", shape.bottom)

                is OcclusionShape.Ellipse -> JSONObject().put("t", TYPE_ELLIPSE).put("cx", shape.centerX)
                    .put("cy", shape.centerY).put("rx", shape.radiusX).put("ry", shape.radiusY)

                is OcclusionShape.Polygon -> JSONObject().put("t", TYPE_POLY).put(
                    "pts",
                    JSONArray().also { pts -> shape.points.forEach { pts.put(JSONObject().put("x", it.x).put("y", it.y)) } },
                )
            },
        )
    }
    return JSONObject().put("shapes", array).toString()
}

// Lenient parse: clamps coordinates to [0,1], skips unknown types, non-finite or too small shapes
// and polygons with fewer than 3 points, and returns an empty list for malformed JSON.
fun shapesFromJson(raw: String): List<OcclusionShape> {
    if (raw.isBlank()) return emptyList()
    try {
        // A missing or non-array shapes key gives an empty list, and invalid JSON throws
        // JSONException, which is caught below.
        val array = JSONObject(raw).optJSONArray("shapes") ?: return emptyList()
        val result = mutableListOf<OcclusionShape>()
        for (i in 0 until array.length()) {
            // Non-object entries are skipped, and the kept shapes stay in array order.
            val o = array.optJSONObject(i) ?: continue
            when (o.optString("t")) {
                TYPE_RECT -> {
                    // optDouble returns NaN for a missing or non-numeric key, and clamp01 turns
                    // that into 0.0.
                    val l = clamp01(o.optDouble("l")); val r = clamp01(o.optDouble("r"))
                    val t = clamp01(o.optDouble("t2")); val b = clamp01(o.optDouble("b"))
                    // Swapped edges are reordered, so l=0.8 and r=0.2 give left 0.2 and right 0.8.
                    val left = minOf(l, r); val right = maxOf(l, r); val top = minOf(t, b); val bottom = maxOf(t, b)
                    // Width and height are checked after clamping, so l=1.2 and r=1.5 both become
                    // 1.0, giving width 0, and the rect is dropped.
                    if (right - left >= MIN_EXTENT && bottom - top >= MIN_EXTENT) result.add(OcclusionShape.Rect(left, top, right, bottom))
                }

                TYPE_ELLIPSE -> {
                    val rx = o.optDouble("rx"); val ry = o.optDouble("ry")
                    // NaN or infinite radii fail isFinite, so a missing radius drops the ellipse;
                    // radii that pass are only capped at 1.0, while the centre is clamped.
                    if (rx.isFinite() && ry.isFinite() && rx >= MIN_EXTENT && ry >= MIN_EXTENT) {
                        result.add(OcclusionShape.Ellipse(clamp01(o.optDouble("cx")), clamp01(o.optDouble("cy")), rx.coerceAtMost(1.0), ry.coerceAtMost(1.0)))
                    }
                }

                TYPE_POLY -> {
                    val arr = o.optJSONArray("pts")
                    val pts = mutableListOf<NormalizedPoint>()
                    // A missing pts array leaves the list empty, so the polygon is dropped by the
                    // size check below.
                    arr?.let { for (j in 0 until it.length()) {
                        val p = it.optJSONObject(j) ?: continue
                        pts.add(NormalizedPoint(clamp01(p.optDouble("x")), clamp01(p.optDouble("y"))))
                    } }
                    if (pts.size >= 3) result.add(OcclusionShape.Polygon(pts))
                }
            }
        }
        return result
    } catch (e: JSONException) {
        return emptyList()
    } catch (_: NullPointerException) {
        return emptyList()
    }
}

private fun clamp01(v: Double): Double {
    // coerceIn passes NaN through unchanged, so NaN is mapped to 0.0 first; infinities clamp to
    // 0.0 or 1.0.
    if (v.isNaN()) return 0.0
    return v.coerceIn(0.0, 1.0)
}

/** The shapes of an occlusion [mistake] (kind 1), or empty for other kinds / unreadable extra. */
internal fun occlusionShapes(mistake: Mistake): List<OcclusionShape> =
    if (mistake.kind == 1) shapesFromJson(mistake.extra) else emptyList()
