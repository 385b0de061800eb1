/*
 * Draws text on ruled lines like a notebook page, in place of TextView's own text rendering. The
 * constructor reads the NoteBookTextView attributes and builds one paint for text and one for
 * lines. onDraw wraps getText() character by character against the usable width and draws each row
 * just above its rule. It draws at least minLines rules and resizes the view to fit them. Every
 * row has the same pitch: top gap plus bottom gap plus text size.
 */
package com.belretro.androidcore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belretro.androidcore.R;

/**
 * 用于显示笔记的文字
 */
public class NoteTextView extends TextView{
    private final char LINE_FEED_CHAR = '\n';
    /**
     * onDraw overwrites this with the trimmed getText() on every draw, replacing the attribute
     * value read in the constructor.
     */
    private String text;//需要显示的文字
    private int textColor;//文字颜色
    private float textSize;//文字大小
    private int lineColor;//线条颜色
    private int minLines;//最少显示线条数
    private float lineStrokeWidth;//线条的宽度
    private float paddingLeft;//本身左边的边距
    private float paddingRight;//本身右边的边距
    private float marginLeft;//本身左边的间距
    private float marginRight;//本身右边的间距
    private float distanceOfTextButtomAndLine;//文字最底部和线条之间的距离
    private float distanceOfTextTopAndLastLine;//文字最顶端和上一条线条的距离
    private Paint textPaint;
    private Paint linePaint;
    /**
     * Recomputed on each draw from getWidth(). A row wraps once its summed glyph widths exceed
     * this value.
     */
    private float textShowWidth;

    public NoteTextView(Context context, AttributeSet attrs){
        super(context,attrs);

        //获取自定义属性的值
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NoteBookTextView);
        text = typedArray.getString(R.styleable.NoteBookTextView_text);
        // The defaults in this block are raw pixel values: 25 for the size, 15 and 5 for the gaps,
        // and 1 for the stroke.
        textSize = typedArray.getDimension(R.styleable.NoteBookTextView_textSize, 25);
        textColor = typedArray.getColor(R.styleable.NoteBookTextView_textColor, Color.BLACK);
        paddingLeft = typedArray.getDimension(R.styleable.NoteBookTextView_paddingLeft, 0);
        paddingRight = typedArray.getDimension(R.styleable.NoteBookTextView_paddingRight, 0);
        marginLeft = typedArray.getDimension(R.styleable.NoteBookTextView_marginLeft,0);
        marginRight = typedArray.getDimension(R.styleable.NoteBookTextView_marginRight, 0);
        minLines = typedArray.getInteger(R.styleable.NoteBookTextView_minLines, 2);
        lineColor = typedArray.getColor(R.styleable.NoteBookTextView_lineColor, Color.GRAY);
        lineStrokeWidth = typedArray.getDimension(R.styleable.NoteBookTextView_lineStrokeWidth, 1);
        distanceOfTextButtomAndLine = typedArray.getDimension(R.styleable.NoteBookTextView_distanceOfTextButtomAndLine, 5);
        distanceOfTextTopAndLastLine = typedArray.getDimension(R.styleable.NoteBookTextView_distanceOfTextTopAndLastLine, 15);
        typedArray.recycle();//一定要及时回收
        // The attribute is the view's own size until setTextSize changes it; onDraw draws that size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


        //创建一些需要使用的对象
        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);//设置抗锯齿

        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineStrokeWidth);
    }


    /**
     * 这里自实现绘制逻辑. 可能行数大于minLines, 那么就取较大的值
     * @param canvas  画布
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //计算原始可显示的文字宽度
        textShowWidth = getWidth()-paddingLeft-paddingRight-marginLeft-marginRight;
        // Re-read on each draw, so a later setTextSize changes the glyphs, the row pitch and the
        // height together.
        textSize = getTextSize();
        textPaint.setTextSize(textSize);

        //循环获取文字
        int textLineCounts = 1;//显示的文字行数(默认是1)
        // trim also strips leading and trailing line feeds, so the text never ends in one.
        text = getText().toString().trim();
        char[] textCharArray = text.toCharArray();
        float countsWidth = 0f;//显示的文字长度(这里仅仅用来统计显示的一行)
        int i;
        int j=0;//j是当前指针的位置, 用来切割每一行文字(下一行开始的位置), k是截取的字符的个数
        int k=0;//当前行截取的字符个数
        canvas.drawColor(Color.TRANSPARENT);//用透明色填充画布
        for(i = 0;i<textCharArray.length;i++){
            //计算第i个文字的宽度
            float textWidth = textPaint.measureText(textCharArray, i, 1);
            countsWidth+=textWidth;
            // The line feed's width was already added above, but the reset below discards it, and
            // j skips past it so it is never drawn.
            if(textCharArray[i]==LINE_FEED_CHAR){//如果是换行符
                // Row n's baseline is n times the pitch minus the bottom gap. With the defaults,
                // row 1 sits at 45 - 5 = 40, five pixels above the first rule at 45.
                canvas.drawText(textCharArray, j, k, paddingLeft,
                        textLineCounts*(distanceOfTextTopAndLastLine+distanceOfTextButtomAndLine+textSize)
                                -distanceOfTextButtomAndLine, textPaint);
                textLineCounts++;//最后文字的行数(等于线的条数)
                j = i+1;//换行符不显示(切割还是要加的)
                k = 0;//重置
                countsWidth = 0f;//我们发现换行了, 所以文字宽度加起来赋为0
                continue;//进行下一轮
            }else if(countsWidth>textShowWidth){//如果超出了宽度
                //截取并绘制一行文字
                canvas.drawText(textCharArray, j, k, paddingLeft,
                        textLineCounts*(distanceOfTextTopAndLastLine+distanceOfTextButtomAndLine+textSize)
                                -distanceOfTextButtomAndLine, textPaint);
                textLineCounts++;//最后文字的行数(等于线的条数)
                // Example with a width of 100 and 30-pixel glyphs: the fourth glyph brings the sum
                // to 120. The first three (k=3) are drawn, and the fourth starts the next row with
                // a sum of 30.
                j = i;//这次字符肯定是要截取的
                k = 1;
                countsWidth = textWidth;// 重置为当前文字的长度, 这次虽然没有画, 但是准备进行下一次绘制
            }else{
                k++;//无论如何, 需要截取的字符数都应该增加一个
            }
        }

        // For empty text, j and k are both 0, so a zero-length run is drawn and one text row is
        // still counted.
        if((j+k)<=textCharArray.length){//如果最后一行是一个换行符, 那么k就为0
            //画剩下的文字
            canvas.drawText(textCharArray, j, k, paddingLeft,
                    textLineCounts*(distanceOfTextTopAndLastLine+distanceOfTextButtomAndLine+textSize)
                            -distanceOfTextButtomAndLine, textPaint);
        }

        //循环绘制线条
        int lineCounts = minLines;
        if(lineCounts<textLineCounts) lineCounts=textLineCounts;//如果文字的行数多于设定的行数(minLines), 那么就赋值给他
        // The row pitch is top gap + bottom gap + text size. With the defaults that is 15 + 5 + 25
        // = 45, so two rules give a height of 45 * (2 + 1) = 135; a longer text makes it taller.
        setHeight((int)((distanceOfTextTopAndLastLine+distanceOfTextButtomAndLine+textSize)*(lineCounts+1)));//比行数多一行的空间
        // Rule m lies at m times the pitch and spans textShowWidth from paddingLeft. The margins
        // only narrow that width and never move the start.
        for(int m = 1;m<=lineCounts;m++){
            canvas.drawLine(paddingLeft, m * (distanceOfTextTopAndLastLine + distanceOfTextButtomAndLine + textSize),
                    paddingLeft + textShowWidth, m * (distanceOfTextTopAndLastLine + distanceOfTextButtomAndLine + textSize), linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false skips TextView's own touch handling, so this view consumes no gesture.
        return false;//不能响应点击事件
    }
}
