// Stand-in for hedgehog's RatingBar: five round slots, the first `star` of them filled.
package com.hedgehog.ratingbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Custom attributes such as star count and star images are ignored: there are always five slots
 * drawn as amber circles, whereas the real view draws its configured star images.
 */
class RatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var count = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 180, 0) }

    val star: Float get() = count

    fun setStar(count: Float) {
        this.count = if (count.isNaN()) 0f else count.coerceIn(0f, 5f)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val side = (20 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(5 * side, widthMeasureSpec), resolveSize(side, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val side = minOf(width / 5f, height.toFloat())
        for (i in 0 until 5) {
            val left = i * side
            paint.style = Paint.Style.STROKE
            canvas.drawCircle(left + side / 2, side / 2, side * 0.4f, paint)
            canvas.save()
            canvas.clipRect(left, 0f, left + side * (count - i).coerceIn(0f, 1f), side)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(left + side / 2, side / 2, side * 0.4f, paint)
            canvas.restore()
        }
    }
}
