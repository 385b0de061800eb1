/*
 * Draws its text itself at a horizontal offset and scrolls it left by posting itself as a Runnable
 * on the view's message queue. startScroll starts the first pass and afterwards toggles between
 * pause and resume. Each run moves the text 2.5 pixels and redraws, until the text has moved more
 * than its own width. It then resets to the start and sets isFirst, so the next startScroll begins
 * a fresh pass. isContinue tells callers whether scrolling is active.
 */
package com.belretro.yjxyuetv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 *  自定义滚动文本框
 */
public class MarqueeText extends TextView implements Runnable{
    private Paint paint ;   //画笔
    private float mCoordinateX; //记录动画帧的x轴坐标
    private float mTextWidth;   //文本的长度，以像素为单位
    private boolean mStopMarquee;   //判断停止动画
    private boolean isMeasure = false;
    private boolean isContinue = false;
    private boolean isFirst = true;

    public MarqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //获取文本长度
    public float getTextWidth(){
        // Also sets the paint color that onDraw uses; the width is truncated to whole pixels, so
        // 123.7 becomes 123.
        paint = this.getPaint();
        paint.setColor(Color.rgb(220, 220, 220));   //字体颜色
        String str = getText().toString();  //文本内容
        mTextWidth = (int) paint.measureText(str);
        return mTextWidth;
    }
    public boolean isContinue() {
        return isContinue;
    }
    public void setContinue(boolean isContinue) {
        this.isContinue = isContinue;
    }

    //开始动画，如果已经运行了动画，则停止或重新开始动画
    public void startScroll(){
        if(isFirst == true){
            start();
            isFirst = false;
        }else{
            stopAndResume();
        }
    }
    //通过post启动run方法，开始动画
    private void start(){
        // Removing any pending copy first keeps only one runnable queued; two copies would each
        // move the text on every frame.
        this.removeCallbacks(this);
        this.post(this);
        isContinue = true;
    }
    //停止或重新开始动画
    private void stopAndResume(){
        // mStopMarquee is toggled only here; run reads it and stops posting itself while it is
        // true.
        if(!mStopMarquee){
            mStopMarquee=true;  //停止动画
            this.removeCallbacks(this);
            isContinue = false;
        }else{
            mStopMarquee=false; //重新开始动画
            this.removeCallbacks(this);
            this.post(this);
            isContinue = true;
        }
    }
    //设置文本内容，会造成onDraw的重绘
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Clearing the flag makes the next onDraw measure the new text's width before drawing it.
        isMeasure=false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //只测量一次
        if(!isMeasure){
            getTextWidth(); //获取文本宽度
            isMeasure=true;
        }
        if(this.getText().toString()!=null){
            // The text is drawn at the current offset, 20 pixels above the bottom edge of the
            // view.
            canvas.drawText(this.getText().toString(), mCoordinateX,this.getHeight()-20, paint);
        }
    }
    @Override
    public void run() {
        if(!mStopMarquee){
            //跑马灯出屏幕了，重置坐标并停止动画
            if(Math.abs(mCoordinateX)>mTextWidth+1){
                mCoordinateX=0;
                this.invalidate();
                //设置字符串的显示省略方式，END代表省略结尾
                this.setEllipsize(TextUtils.TruncateAt.END);
                // isFirst is set back to true so that the next startScroll calls start rather than
                // stopAndResume.
                isFirst = true;
                isContinue = false;
                this.removeCallbacks(this);
            }else if(!mStopMarquee){
                //坐标递减，向屏幕左侧移动
                mCoordinateX-=2.5;
                //要求重绘
                this.invalidate();
                //延时一段时间，继续播放动画
                this.postDelayed(this, 1);
            }
        }
    }

}
