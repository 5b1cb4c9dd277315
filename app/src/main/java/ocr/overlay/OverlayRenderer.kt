/*
 * Draws translated text over each OCR block of a bitmap, following the block's four-corner
 * outline, which may be rotated. For every block it averages the lengths of opposite edges into a
 * width and height. It then shrinks a font size from 16 sp until the wrapped text fits that box
 * and splits the text into lines. Each line is drawn along a straight path joining points on the
 * left and right edges, so the lines follow the block's tilt. Translated texts are matched to
 * blocks by index, and the bitmap is changed in place.
 */
package ocr.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Point
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.util.Log
import com.cylerex.translate.ocr.datasource.CompleteResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Implements the render callback by drawing onto the bitmap it is handed; a null bitmap is ignored
 * and nothing is drawn.
 */
class OverlayRenderer(val context: Context):RenderCallback {
    override fun onRendered(bitmap: Bitmap?, completeResult: CompleteResult) {
        if(bitmap==null){
            return
        }
        // Blocks the calling thread until every block has been drawn onto the bitmap, so the
        // bitmap is complete when this returns; the blocks draw one at a time on this thread.
        runBlocking {
            // The block index picks the translated text at the same position in the translation
            // result.
            completeResult.ocrResult!!.blocks.mapIndexed { index,block ->
                async {
                    // Each block gets its own Canvas, paint and path objects, all drawing on the
                    // one shared bitmap.
                    val canvas = Canvas(bitmap)
                    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.BLACK // 设置文字颜色
                    }
                    val path = Path()
                    val pathMeasure = PathMeasure()
                    Log.d("cjslog","start render")
                    val originRect = block.rect
                    val corners = block.blockCorners
                    // Each corner falls back to the matching corner of the axis-aligned rect when
                    // blockCorners has fewer than four points, so a block with no corners is drawn
                    // as its plain rectangle.
                    val topLeft = Point(corners.getOrNull(0)?.x?:originRect.left,corners.getOrNull(0)?.y?:originRect.top)
                    val topRight = Point(corners.getOrNull(1)?.x?:originRect.right,corners.getOrNull(1)?.y?:originRect.top)
                    val bottomRight = Point(corners.getOrNull(2)?.x?:originRect.right,corners.getOrNull(2)?.y?:originRect.bottom)
                    val bottomLeft = Point(corners.getOrNull(3)?.x?:originRect.left,corners.getOrNull(3)?.y?:originRect.bottom)
                    // Edge lengths are Euclidean distances between corners; for example, corners
                    // (0,0) and (30,40) give 50.
                    val topEdge = sqrt((topLeft.x - topRight.x).toDouble().pow(2) + (topLeft.y - topRight.y).toDouble().pow(2))
                    val rightEdge = sqrt((topRight.x - bottomRight.x).toDouble().pow(2) + (topRight.y - bottomRight.y).toDouble().pow(2))
                    val bottomEdge = sqrt((bottomRight.x - bottomLeft.x).toDouble().pow(2) + (bottomRight.y - bottomLeft.y).toDouble().pow(2))
                    val leftEdge = sqrt((topLeft.x - bottomLeft.x).toDouble().pow(2) + (topLeft.y - bottomLeft.y).toDouble().pow(2))
                    // Averaging opposite edges gives the size of an unrotated box to lay the text
                    // out in; for example, a top of 100 and a bottom of 90 give a width of 95.
                    val width = (topEdge + bottomEdge) / 2
                    val height = (rightEdge + leftEdge) / 2
                    val text = completeResult.transResponse!!.result!!.texts!![index]

                    // The rect sits at the origin, and only its width and height are used.
                    val rect = Rect(0, 0, width.toInt(), height.toInt())
                    //计算字体大小
                    var textSize = 16
                    paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat(), context.resources.displayMetrics);
                    var staticLayout = StaticLayout(text, paint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
                    // Steps down one sp at a time and stops at 5 sp even if the text still
                    // overflows, so long text may still exceed the box height.
                    while(staticLayout.height>rect.height()&&textSize>5){
                        textSize--
                        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat(), context.resources.displayMetrics);
                        staticLayout = StaticLayout(text, paint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
                    }
                    //按四边形平均宽度创建布局，用于拆分行
                    paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat(), context.resources.displayMetrics);
                    // Lines are split at the averaged quad width used for sizing, so they match
                    // the fitted layout.
                    val fullLayout = StaticLayout(text, paint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
                    //绘制每一行
                    for(i in 0 until fullLayout.lineCount){
                        //生成旋转矩形左边的一条路径
                        path.reset()
                        path.moveTo(topLeft.x.toFloat(), topLeft.y.toFloat())
                        path.lineTo(bottomLeft.x.toFloat(), bottomLeft.y.toFloat())
                        pathMeasure.setPath(path, false)
                        // The left edge is cut into lineCount equal slices; its midpoint is the
                        // start of line i. Example: a left edge of 120 with 3 lines gives slices of 40.
                        val leftSegment = leftEdge/fullLayout.lineCount
                        val segment = Path()
                        // The slice end is clamped to the edge length, since leftEdge is measured
                        // along the left edge while the right edge may be shorter.
                        pathMeasure.getSegment((i*leftSegment).toFloat(), ((i*leftSegment).toFloat() + leftSegment.toFloat()).coerceAtMost(pathMeasure.length), segment, true)
                        // Calling setPath on the slice makes later lengths and positions relative
                        // to that slice, not to the whole edge.
                        pathMeasure.setPath(segment,false)
                        val leftPoint= FloatArray(2)
                        pathMeasure.getPosTan(pathMeasure.length/2,leftPoint,null)
                        //生成旋转矩形右边的一条路径
                        path.reset()
                        path.moveTo(topRight.x.toFloat(), topRight.y.toFloat())
                        path.lineTo(bottomRight.x.toFloat(), bottomRight.y.toFloat())
                        pathMeasure.setPath(path, false)
                        // Also divides leftEdge, not the right edge length, so both edges share one
                        // slice size.
                        val rightSegment = leftEdge/fullLayout.lineCount
                        segment.reset()
                        pathMeasure.getSegment((i*rightSegment).toFloat(), ((i*rightSegment).toFloat() + rightSegment.toFloat()).coerceAtMost(pathMeasure.length), segment, true)
                        pathMeasure.setPath(segment,false)
                        val rightPoint= FloatArray(2)
                        pathMeasure.getPosTan(pathMeasure.length/2,rightPoint,null)
                        //生成每行的路径
                        val linePath = Path()
                        // The line path runs from the left edge to the right edge, so the text
                        // reads in the direction of the block's top edge.
                        linePath.moveTo(leftPoint[0],leftPoint[1])
                        linePath.lineTo(rightPoint[0],rightPoint[1])
                        //绘制
                        val subText = text.substring(fullLayout.getLineStart(i), fullLayout.getLineEnd(i))
                        val fontMetrics = paint.fontMetrics
                        // The offset is half the font's top-to-bottom height minus its bottom,
                        // which centers the glyphs on the path; for example, top -20 and bottom 5
                        // give 7.5, so the glyphs span -12.5 to 12.5 around the path.
                        val hOffset: Float = -(-(fontMetrics.bottom-fontMetrics.top) / 2 + fontMetrics.bottom)
                        canvas.drawTextOnPath(subText, linePath,0f,hOffset,paint)
                        Log.d("cjslog","end render")
                    }
                }

            }.awaitAll()
        }

    }
}
