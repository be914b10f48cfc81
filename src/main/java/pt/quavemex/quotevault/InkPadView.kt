/*
 * Draws a centred ruled page and turns stylus touches, or finger touches when allowed, into
 * strokes of normalized InkPoints. onTouchEvent follows one pointer at a time and collects its
 * points into active through sample and addPoint. On lift it appends the stroke, draws it and
 * passes the new list to onInkChanged. Committed strokes are painted once into a bitmap cache the
 * size of the page, which rebuild refills after a resize or an outside replacement. onDraw then
 * only paints the page, its lines, that bitmap and the stroke in progress.
 */
package pt.quavemex.quotevault

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Página pautada para escrever com a S Pen; o dedo só desenha quando [allowFinger] está ativo.
 */
class InkPadView(context: Context) : View(context) {

    /**
     * Receives the full stroke list after each completed stroke, with earlier strokes kept as the
     * same list instances.
     */
    var onInkChanged: (List<List<InkPoint>>) -> Unit = {}

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val page = RectF()
    private var strokes: List<List<InkPoint>> = emptyList()
    /**
     * Cached point total of strokes; the touch code checks it against InkNoteCodec.MAX_POINTS.
     */
    private var storedPoints = 0
    /**
     * Holds every committed stroke in page-local pixels; null while the page has no area.
     */
    private var rendered: Bitmap? = null
    private var renderedCanvas: Canvas? = null
    /**
     * Points of the stroke being drawn, in page-normalized coordinates.
     */
    private val active = ArrayList<InkPoint>()
    /**
     * The single pointer being followed; INVALID_POINTER_ID when no stroke is in progress.
     */
    private var pointerId = MotionEvent.INVALID_POINTER_ID
    var allowFinger = false

    init {
        contentDescription = "Papel pautado para escrever com a S Pen"
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val ratio = 0.88f
        // The page keeps width/height = ratio and fits inside the view. For 1000x800 it is
        // 704x800, with left edge 148.
        val pageWidth = minOf(w.toFloat(), h * ratio)
        val pageHeight = pageWidth / ratio
        page.set(
            (w - pageWidth) / 2f,
            (h - pageHeight) / 2f,
            (w + pageWidth) / 2f,
            (h + pageHeight) / 2f,
        )
        // Stored points are normalized to the old page, so a half-drawn stroke is dropped instead
        // of being rescaled.
        cancelPartialStroke()
        rebuild()
    }

    fun updateStrokes(value: List<List<InkPoint>>) {
        if (value === strokes) return
        // An appended stroke is recognised by reference equality of every earlier stroke. This
        // lets a new stroke be drawn onto the cache instead of redrawing everything.
        val appendedStroke = value.size == strokes.size + 1 &&
            strokes.indices.all { value[it] === strokes[it] }
        strokes = value
        storedPoints = value.sumOf { it.size }
        val canvas = renderedCanvas
        if (appendedStroke && canvas != null) drawStroke(canvas, value.last()) else rebuild()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (page.isEmpty) return

        // The page colour is set on the shared paint; drawStroke sets its own colour afterwards.
        paint.color = 0xFFFFFCF6.toInt()
        canvas.drawRoundRect(page, 12f, 12f, paint)
        canvas.save()
        canvas.clipRect(page)
        canvas.translate(page.left, page.top)

        paint.color = 0xFFE7DDCD.toInt()
        paint.strokeWidth = 1f
        // Eleven lines split the page into twelve equal bands.
        val ruledSpacing = page.height() / 12f
        for (i in 1..11) {
            val y = ruledSpacing * i
            canvas.drawLine(0f, y, page.width(), y, paint)
        }
        // The cache and the active stroke are drawn after the translate, so both use page-local
        // coordinates.
        rendered?.let { canvas.drawBitmap(it, 0f, 0f, bitmapPaint) }
        drawStroke(canvas, active)

        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = event.actionIndex
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN -> {
                val stylus = event.getToolType(index) == MotionEvent.TOOL_TYPE_STYLUS
                val allowedFinger = allowFinger && event.getToolType(index) == MotionEvent.TOOL_TYPE_FINGER
                // A stylus that lands during a finger stroke replaces it. Any other extra pointer
                // is consumed and ignored.
                if (pointerId != MotionEvent.INVALID_POINTER_ID) {
                    val activeIndex = event.findPointerIndex(pointerId)
                    if (stylus && activeIndex >= 0 &&
                        event.getToolType(activeIndex) == MotionEvent.TOOL_TYPE_FINGER
                    ) cancelPartialStroke() else return true
                }
                // New strokes start only inside the page, with room left under the point limit,
                // and from a stylus or a permitted finger.
                if (storedPoints < InkNoteCodec.MAX_POINTS &&
                    page.contains(event.getX(index), event.getY(index)) &&
                    (stylus || allowedFinger)
                ) {
                    pointerId = event.getPointerId(index)
                    // Keeps a scrolling parent from taking over the gesture while writing.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    sample(event, index)
                } else return true
            }
            MotionEvent.ACTION_MOVE -> {
                val activeIndex = event.findPointerIndex(pointerId)
                if (activeIndex >= 0) sample(event, activeIndex)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP -> {
                if (event.getPointerId(index) == pointerId) {
                    // From API 33, a canceled pointer-up marks an accidental touch such as a palm,
                    // and that stroke is thrown away.
                    val palmRejected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        (event.flags and MotionEvent.FLAG_CANCELED) != 0
                    if (!palmRejected) {
                        sample(event, index)
                        if (active.isNotEmpty()) {
                            // Building a new list keeps the earlier strokes as the same instances,
                            // so updateStrokes takes the incremental path.
                            val updated = strokes + listOf(active.toList())
                            updateStrokes(updated)
                            onInkChanged(updated)
                        }
                    }
                    cancelPartialStroke()
                }
                // Calling performClick on the final lift keeps accessibility click handling
                // consistent with the touch handling.
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
            }
            MotionEvent.ACTION_CANCEL -> cancelPartialStroke()
            else -> return false
        }
        invalidate()
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onDetachedFromWindow() {
        cancelPartialStroke()
        super.onDetachedFromWindow()
    }

    private fun sample(event: MotionEvent, index: Int) {
        if (page.isEmpty) return
        val stylus = event.getToolType(index) == MotionEvent.TOOL_TYPE_STYLUS
        // Historical samples come first because a move event batches the positions received since
        // the previous one.
        for (sample in 0 until event.historySize) {
            addPoint(
                event.getHistoricalX(index, sample),
                event.getHistoricalY(index, sample),
                if (stylus) event.getHistoricalPressure(index, sample) else 0.5f,
            )
        }
        addPoint(event.getX(index), event.getY(index), if (stylus) event.getPressure(index) else 0.5f)
    }

    private fun addPoint(rawX: Float, rawY: Float, rawPressure: Float) {
        // Counting active as well as stored points keeps a finished stroke within the encoder's
        // total.
        if (storedPoints + active.size >= InkNoteCodec.MAX_POINTS) return
        val previous = active.lastOrNull()
        val x = ((rawX - page.left) / page.width()).coerceIn(0f, 1f)
        val y = ((rawY - page.top) / page.height()).coerceIn(0f, 1f)
        // Points closer than 0.0011 in summed x and y distance are skipped. On a 704 px page that
        // is under one pixel.
        if (previous != null && abs(x - previous.x) + abs(y - previous.y) < 0.0011f) return
        active.add(
            InkPoint(
                x = x,
                y = y,
                pressure = when {
                    // Zero pressure reuses the previous point's pressure, or 0.5 for the first
                    // point.
                    rawPressure > 0f -> rawPressure.coerceAtMost(1f)
                    previous != null -> previous.pressure
                    else -> 0.5f
                },
            ),
        )
    }

    private fun cancelPartialStroke() {
        active.clear()
        pointerId = MotionEvent.INVALID_POINTER_ID
        // Gives gesture interception back to the parent.
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    private fun rebuild() {
        val width = page.width().roundToInt()
        val height = page.height().roundToInt()
        if (width < 1 || height < 1) {
            rendered = null
            renderedCanvas = null
            return
        }
        val existing = rendered
        // A same-size bitmap is reused and cleared to transparent; otherwise a new one matching
        // the page is created.
        if (existing == null || existing.width != width || existing.height != height) {
            rendered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            renderedCanvas = rendered?.let(::Canvas)
        } else existing.eraseColor(0)
        renderedCanvas?.let { target -> strokes.forEach { drawStroke(target, it) } }
    }

    private fun drawStroke(canvas: Canvas, points: List<InkPoint>) {
        if (points.isEmpty()) return
        val w = page.width()
        val h = page.height()
        val size = w / 400f
        paint.color = 0xFF213F50.toInt()
        var previous = points.first()
        if (points.size == 1) {
            // A lone point is drawn as a dot, since a line needs two ends.
            canvas.drawCircle(previous.x * w, previous.y * h, size * (0.8f + previous.pressure), paint)
            return
        }
        for (i in 1 until points.size) {
            val point = points[i]
            paint.strokeWidth = size * (1.6f + previous.pressure + point.pressure)
            canvas.drawLine(previous.x * w, previous.y * h, point.x * w, point.y * h, paint)
            previous = point
        }
    }
}
