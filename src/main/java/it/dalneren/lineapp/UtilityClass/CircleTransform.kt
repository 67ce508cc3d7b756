/*
 * Picasso transformation that turns a bitmap into a round avatar. It crops the centred square,
 * paints it as a filled circle through a BitmapShader, then strokes a coloured ring inside the
 * edge. The colour code and width also feed key().
 */
package it.dalneren.lineapp.UtilityClass

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

class CircleTransform(numeroBordo: Int, bordo: Float) : Transformation {
    private val tipoBordo: Int = numeroBordo
    private val borderSize: Float = bordo

    override fun transform(source: Bitmap): Bitmap {
        // The square side is the shorter edge: for 300x200, size is 200, x is 50 and y is 0, so
        // the centre is kept.
        val size = Math.min(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val paintImmagine = Paint()
        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        if (squaredBitmap != source) source.recycle()
        val bitmap = Bitmap.createBitmap(size, size, source.config)
        paintImmagine.setShader(BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
        paintImmagine.setAntiAlias(true)
        val r = size / 2f

        val canvas = Canvas(bitmap)
        canvas.drawCircle(r, r, r, paintImmagine)

        var paintCornice: Paint = Paint()
        // Only codes 0 to 3 set a colour, and any other code keeps the Paint's default.
        when(tipoBordo) {
            0-> paintCornice.setColor(Color.parseColor("#00B0F0"))
            1-> paintCornice.setColor(Color.parseColor("#FFAE2B"))
            2 -> paintCornice.setColor(Color.parseColor("#DFDFDF"))
            3-> paintCornice.setColor(Color.parseColor("#FE2D00"))
        }
        paintCornice.setStyle(Paint.Style.STROKE)
        paintCornice.setAntiAlias(true)
        paintCornice.setStrokeWidth(borderSize)
        // The radius works out to r minus half the stroke, so the stroke stays inside the bitmap:
        // size 200 and width 10 give radius 95, drawn from 90 to 100.
        canvas.drawCircle(r, r, r + borderSize / 2 - borderSize, paintCornice);

        squaredBitmap.recycle()
        return bitmap
    }

    override fun key(): String {
        // Picasso caches by this key: the same ring colour and width give the same key.
        return "circle" + tipoBordo + "_" + borderSize
    }
}
