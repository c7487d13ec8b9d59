/*
 * Draws a horizontal ruler of 21 downward ticks hanging from the view's vertical center, spread
 * evenly between 6dp insets on both sides. Ticks at indices 0, 10 and 20 are long, drawn with the
 * thicker paint, and labeled 10, 20 and 30. Ticks at 5 and 15 are medium, and all others are
 * short. The paints are built once in init, so onDraw only measures the canvas and draws.
 */
package com.belbevik.heatkeg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

class HouseScale @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Both tick paints use the same color resource and differ only in stroke width (2 vs 3).
     */
    lateinit var scalePaint: Paint
    lateinit var scalePaintBlack: Paint
    lateinit var textPaint: Paint

    init {
        initPaint()
    }

    private fun initPaint() {
        scalePaint = Paint().apply {
            isAntiAlias = true
            color = context.resources.getColor(R.color.colorTextColor)
            strokeWidth = 2f
            style = Paint.Style.FILL
            isDither = true
        }
        scalePaintBlack = Paint().apply {
            isAntiAlias = true
            color = context.resources.getColor(R.color.colorTextColor)
            strokeWidth = 3f
            style = Paint.Style.FILL
            isDither = true
        }
        // Labels are always black, whatever the tick color, and are sized at 10dp.
        textPaint = Paint().apply {
            color = Color.BLACK
            textSize = dpToPx(10)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawScale(canvas)
    }

    private fun drawScale(canvas: Canvas) {
        canvas.save()
        // Twenty-one ticks leave 20 equal gaps, hence the divisor 20 below.
        val horizontalDashesCount = 21
        val padding = dpToPx(6)
        val y = canvas.height/2f
        // Example: a 412px wide canvas at density 1 gives (412 - 12) / 20 = 20px per step, so the
        // last tick sits at 6 + 400 = 406px.
        val dashWidth = (canvas.width - 2*padding) / (horizontalDashesCount - 1f)
        var paint: Paint
        var lineHeight: Float
        var str: String
        var strX: Float
        var strY: Float
        /** draw vertical dashes */
        for (i in 0 until horizontalDashesCount) {
            // Saving and restoring around each translate keeps the shift absolute (i * dashWidth)
            // rather than cumulative.
            canvas.save()
            canvas.translate(i*dashWidth, 0f)
            when {
                i == 0 || i%10 == 0 -> {
                    lineHeight = dpToPx(10)
                    paint = scalePaintBlack

                    // The label is the index plus 10, so 0 → 10 and 20 → 30.
                    str = (i+10).toString()

                    // In translated coordinates the text starts 5dp left of the tick, with its
                    // baseline 20dp below the center line.
                    strX = padding - dpToPx(5)
                    strY = y + dpToPx(20)

                    canvas.drawText(str, strX, strY, textPaint)
                }
                // Medium ticks at indices 5 and 15.
                i%5 == 0 && i%10 != 0 -> {
                    lineHeight = dpToPx(9)
                    paint = scalePaint
                }
                else -> {
                    lineHeight = dpToPx(4)
                    paint = scalePaint
                }
            }
            /** draw vertical dashes */
            canvas.drawLine(padding, y, padding, y + lineHeight, paint)
            canvas.restore()
        }
        canvas.restore()
    }

    /**
     * Converts using the display density, e.g. 10dp at density 2.0 gives 20px.
     */
    private fun dpToPx(dp: Int): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics)
    }
}
