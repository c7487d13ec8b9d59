/*
 * Renders a 21-tick horizontal scale that hangs down from the view's mid-height, inset 6dp at each
 * end. The thick long ticks at indices 0, 10 and 20 carry the labels 30, 40 and 50. The ticks at 5
 * and 15 are medium length, and the rest are short. The paints are created once at construction,
 * and each onDraw recomputes the spacing from the current canvas size.
 */
package com.belbevik.heatkeg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

class HvsScale @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Thin paint for the medium and short ticks; scalePaintBlack has the same color but a 3px
     * stroke.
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
        // The text color is fixed to black and does not follow the tick color resource.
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
        val horizontalDashesCount = 21
        val padding = dpToPx(6)
        val y = canvas.height/2f
        // Twenty gaps between 21 ticks. Example: a 212px wide canvas at density 1 gives (212 - 12)
        // / 20 = 10px per step.
        val dashWidth = (canvas.width - 2*padding) / (horizontalDashesCount - 1f)
        var paint: Paint
        var lineHeight: Float
        var str: String
        var strX: Float
        var strY: Float
        /** draw vertical dashes */
        for (i in 0 until horizontalDashesCount) {
            // The canvas is restored after each tick, so every translate starts from the original
            // origin.
            canvas.save()
            canvas.translate(i*dashWidth, 0f)
            when {
                // The long labeled ticks fall at i = 0, 10 and 20.
                i == 0 || i%10 == 0 -> {
                    lineHeight = dpToPx(10)
                    paint = scalePaintBlack

                    // The label adds 30 to the index, giving 30, 40 and 50.
                    str = (i+30).toString()

                    // The text is shifted 5dp left of the tick, and its baseline is 20dp below the
                    // center line.
                    strX = padding - dpToPx(5)
                    strY = y + dpToPx(20)

                    canvas.drawText(str, strX, strY, textPaint)
                }
                // Only i = 5 and i = 15 reach this branch.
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
     * Scales dp by the screen density, e.g. 6dp at density 3.0 gives 18px of padding.
     */
    private fun dpToPx(dp: Int): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics)
    }
}
