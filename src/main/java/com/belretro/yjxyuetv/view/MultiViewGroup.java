/*
 * Shows one to five drawable images as a horizontal carousel of ImageViews. Each image gets a size
 * tier (big, middle, small, and with four or five images a smallest one), and each tier is
 * smallRate times the one above. onLayout places the children in a row according to count, reports
 * the child that holds the focus for that count to the listener, and makes that child the only
 * clickable one. startMoveToLelf and startMoveToRight run a translate-and-scale animation on each
 * child through translateAndScale, then step count by one. When a child's animation ends, its
 * layout params jump to the next tier, and the following layout pass sets isTurn back to true; the
 * move methods never read isTurn, so callers check isTurn() before moving.
 */
package com.belretro.yjxyuetv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Scroller;

/**
 * Child indexes never change after init: a move only changes each child's tier size, its alpha,
 * and the slot onLayout gives it for the new count.
 */
public class MultiViewGroup extends ViewGroup{
	
	//大三个
	private static final int BIG_THREE = 1;
	//小三个
	private static final int SMALL_THREE = 0;
	//从0到1
	private static final int FROM_0_TO_1 = 0;
	//从1到0
	private static final int FROM_1_TO_0 = 1;
	
	/**
	 * Serves both as the mode before init succeeds and as the alphaMode that means no fade.
	 */
	private static final int NO = -1;
	
	private Context mContext;
	
	private int[] resIds;
	
	/**
	 * Number of children built, capped at 5; the layout loops and setClickListenerToView iterate
	 * up to this value rather than getChildCount.
	 */
	private int childCount;
	
	//大图宽，中图宽，小图宽、最小图宽、图片的大、中、小宽、最小宽、以及高
	private int bigWidth = 0,middleWidth = 0,smallWidth = 0,widthMin = 0,bigHeight = 0,middleHeight = 0,smallHeight = 0,heightMin = 0;
	
	/**
	 * Carousel position that onLayout turns into slots and a focused child: -2 focuses child 2, -1
	 * child 1, 0 child 0, 1 child 3 and 2 child 4. Small mode moves keep it within -2..0, and big
	 * mode moves keep it within -2..2.
	 */
	private int count = 0;
	
	private OnItemSelectListener mListener = null;
	
	/**
	 * Running x cursor used only inside onLayout. Every handled case sets it back to 0 at the end,
	 * and cases -1 and -2 rely on starting from that 0.
	 */
	private int measured = 0;
	
	/**
	 * Gap in pixels between neighbouring children, also added to every move's translation; 0 means
	 * not set yet.
	 */
	private int distance;
	
	/**
	 * Reassigned on each translateAndScale call; each child keeps its own set and listener, so
	 * overwriting these fields does not affect running animations.
	 */
	private Animation scaleAnimation = null,translate = null,alphaAnimation = null;
	
	//倍率
	private float rate = 1f,bigRate = 10f / 7f, smallRate = 0.7f;
	
	/**
	 * SMALL_THREE or BIG_THREE once init succeeds; onLayout and the move methods switch on it.
	 */
	private int mode = NO;
	
	private AnimationSet animationSet = null;
	
	/**
	 * Created only when init passes its checks; computeScroll skips it while null.
	 */
	private Scroller mScroller = null;
	
	/**
	 * Holds the last ImageView built in init; the view parameter of translateAndScale shadows it.
	 */
	private View view = null;
	
	//动画是否已播放完毕，可以播放下一组动画
	private boolean isTurn = true;
	
	/**
	 * Uses the default rates 0.7 and 10/7.
	 */
	public MultiViewGroup(Context context,AttributeSet attrs,int[] resIds,int width,int height,OnItemSelectListener onItemSelectListener){
		super(context,attrs);
		init(context, resIds, width, height, onItemSelectListener);
	}
	
	//构造方法，需要context、资源id、基准图片宽度、高度
	public MultiViewGroup(Context context,int[] resIds,int width,int height,float smallRate,OnItemSelectListener onItemSelectListener) {
		super(context);
		// Values outside (0, 1) keep the defaults. bigRate is the inverse of smallRate, for
		// example 0.4 gives 10 / 4 = 2.5, so one grow step undoes one shrink step.
		if(smallRate > 0 && smallRate < 1){
			this.smallRate = smallRate;
			this.bigRate = 10f / (smallRate * 10f);
		}
		init(context, resIds, width, height, onItemSelectListener);
	}
	
	//构造方法，需要context、资源id、基准图片宽度、高度
	public MultiViewGroup(Context context,int[] resIds,int width,int height,OnItemSelectListener onItemSelectListener) {
		super(context);
		init(context,resIds, width, height, onItemSelectListener);
	}
	
	/**
	 * Read and written by the move methods; onLayout lays children out for this value.
	 */
	public int getCount() {
		return this.count;
	}
	/**
	 * Takes effect at the next layout pass. onLayout only handles -2..2; for any other value it
	 * places no child and notifies no listener.
	 */
	public void setCount(int count){
		this.count = count;
	}

	/**
	 * 该标志为false时表明动画正在播放，为true时表明可以播放下一组动画
	 */
	public boolean isTurn() {
		return isTurn;
	}

	/**
	 * translateAndScale clears the flag when an animation starts, and onLayout sets it again.
	 */
	public void setTurn(boolean isTurn) {
		this.isTurn = isTurn;
	}

	/**
	 * On any failed check the group stays empty with mode NO, no listener and no scroller, which
	 * computeScroll then skips.
	 */
	private void init(Context context,int[] resIds,int width,int height,OnItemSelectListener onItemSelectListener){
		
		// A width or height of 0 returns early, but a negative width or height passes these
		// checks.
		if(resIds == null)
			return;
		if(resIds.length < 1)
			return;
		if(context == null)
			return;
		if(width == 0)
			return;
		if(height == 0)
			return;
		if(onItemSelectListener == null)
			return;
		
		mListener = onItemSelectListener;
		
		this.resIds = resIds;
		mContext = context;
		mScroller = new Scroller(mContext);
		
		//根据传入的控件id的数量的多少，决定了排列的方式，不多于3个时为小三个模式，多于3个时为大三个模式，最多5个
		childCount = resIds.length;
		
		// For 200 dp at density 1.5 this gives 200 * 1.5 + 0.5 = 300.5, so 300 px.
		int w = dip2px(width);
		int h = dip2px(height);
		
		bigWidth = w;
		bigHeight = h;
		// Each tier is the one above times smallRate. From a 300 px big width: middle round(210.0)
		// = 210, small round(147.0) = 147, and in big mode the minimum round(102.9) = 103.
		middleWidth = Math.round(bigWidth * smallRate);
		middleHeight = Math.round(bigHeight * smallRate);
		smallWidth = Math.round(middleWidth * smallRate);
		smallHeight = Math.round(middleHeight * smallRate);
		
		// widthMin and heightMin are only computed in big mode; small mode leaves them 0, because
		// no child there shrinks below the small tier.
		if(childCount <= 3){
			mode = SMALL_THREE;
		}else if(childCount <= 5 && childCount > 3){
			mode = BIG_THREE;
			widthMin = Math.round(smallWidth * smallRate);
			heightMin = Math.round(smallHeight * smallRate);
		}else if(childCount > 5){
			// Ids after the fifth are ignored.
			childCount = 5;
			mode = BIG_THREE;
			widthMin = Math.round(smallWidth * smallRate);
			heightMin = Math.round(smallHeight * smallRate);
		}
		
		// Tiers go by index: child 0 is big, 1 and 3 are middle, 2 and 4 are small. The id is the
		// drawable resource id, so both listener callbacks receive resource ids, and a repeated id
		// cannot be told apart.
		for(int i = 0; i < childCount; i++){
			
			view = new ImageView(mContext);
			view.setFocusable(true);
			view.setBackgroundResource(resIds[i]);
			view.setId(resIds[i]);
			if(i == 0){
				view.setLayoutParams(new ViewGroup.LayoutParams(bigWidth, bigHeight));
			}
			if(i == 1 || i == 3){
				view.setLayoutParams(new ViewGroup.LayoutParams(middleWidth, middleHeight));
			}
			if(i == 2 || i == 4){
				view.setLayoutParams(new ViewGroup.LayoutParams(smallWidth, smallHeight));
			}
			addView(view);
		}
	}
	
	/**
	 * Animates every child right by its spacing and raises count by one, so the focus moves to the
	 * child on the left. Each branch passes bigRate to children that grow one tier, smallRate to
	 * those that shrink, and rate to those that keep their size.
	 */
	public void startMoveToLelf(){
		switch(mode){
		case SMALL_THREE:
			//要加入判断变量，当count小于0时移动，大于等于0时停止，否则会多移动一次进入第一个case
			if(count < 0){
				switch(count){
				// From -1 to 0: child 0 grows from middle to big, while children 1 and 2 each drop
				// one tier, so the focus returns from child 1 to child 0.
				case -1:
					if(getChildAt(0) != null){
						View v = getChildAt(0);
						// Offsets are centre-to-centre spacing: half of this child plus half of
						// its neighbour plus the gap. Widths 300 and 210 with a gap of 128 give
						// 150 + 105 + 128 = 383.
						int rightMargin = getChildAt(0).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,true,bigRate,NO);
					}
					if(getChildAt(1) != null){
						View v = getChildAt(1);
						int rightMargin = getChildAt(1).getMeasuredWidth() / 2 + getChildAt(0).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,true,smallRate,NO);
					}
					if(getChildAt(2) != null){
						View v = getChildAt(2);
						int rightMargin = getChildAt(2).getMeasuredWidth() / 2 + smallWidth / 2;
						translateAndScale(v,rightMargin + distance,true,smallRate,NO);
					}
					break;
				// From -2 to -1: children 0 and 1 grow one tier and child 2 shrinks, so the focus
				// moves from child 2 to child 1.
				case -2:
					if(getChildAt(0) != null){
						View v = getChildAt(0);
						int rightMargin = getChildAt(0).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,true,bigRate,NO);
					}
					if(getChildAt(1) != null){
						View v = getChildAt(1);
						int rightMargin = getChildAt(1).getMeasuredWidth() / 2 + getChildAt(2).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,true,bigRate,NO);
					}
					if(getChildAt(2) != null){
						View v = getChildAt(2);
						int rightMargin = getChildAt(2).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,true,smallRate,NO);
					}
					break;
				}
				count++;
			}
			break;
		case BIG_THREE:
			// With five children count can rise to 2, and with four only to 1, because child 4 is
			// absent.
			if(count < getChildCount() - 3){
				switch(count){
				
				// From -2 to -1: child 2 shrinks, children 1 and 0 grow, and the off-screen
				// children 3 and 4 only slide, keeping their size.
				case -2:
					if(getChildAt(2) != null){
						View v = getChildAt(2);
						int leftMargin = getChildAt(2).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,smallRate,NO);
					}
					if(getChildAt(1) != null){
						View v = getChildAt(1);
						int leftMargin = getChildAt(2).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,bigRate,NO);
					}
					if(getChildAt(0) != null){
						View v = getChildAt(0);
						int leftMargin = getChildAt(0).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,bigRate,NO);
					}
					if(getChildAt(3) != null){
						View v = getChildAt(3);
						// Off-screen children move by their full width plus the gap instead of by
						// centre spacing.
						int leftMargin = getChildAt(3).getMeasuredWidth();
						translateAndScale(v,leftMargin + distance,true,rate,NO);
					}
					if(getChildAt(4) != null){
						View v = getChildAt(4);
						int leftMargin = getChildAt(4).getMeasuredWidth();
						translateAndScale(v,leftMargin + distance,true,rate,NO);
					}
					break;
				// From -1 to 0: children 2 and 1 shrink, children 0 and 3 grow, and child 4 only
				// slides.
				case -1:
					if(getChildAt(2) != null){
						View v = getChildAt(2);
						int leftMargin = getChildAt(2).getMeasuredWidth() / 2 + getChildAt(3).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,smallRate,NO);
					}
					if(getChildAt(1) != null){
						View v = getChildAt(1);
						int leftMargin = getChildAt(2).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,smallRate,NO);
					}
					if(getChildAt(0) != null){
						View v = getChildAt(0);
						int leftMargin = getChildAt(0).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,bigRate,NO);
					}
					if(getChildAt(3) != null){
						View v = getChildAt(3);
						int leftMargin = getChildAt(3).getMeasuredWidth() / 2 + getChildAt(0).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,bigRate,NO);
					}
					if(getChildAt(4) != null){
						View v = getChildAt(4);
						int leftMargin = getChildAt(4).getMeasuredWidth();
						translateAndScale(v,leftMargin + distance,true,rate,NO);
					}
					break;
				// From 0 to 1: child 2 fades out while shrinking to the smallest tier, children 1
				// and 0 shrink, and children 3 and 4 grow, so child 3 takes the focus.
				case 0:
					if(getChildAt(2) != null){
						View v = getChildAt(2);
						int leftMargin = getChildAt(2).getMeasuredWidth() / 2 + widthMin / 2;
						translateAndScale(v,leftMargin + distance,true,smallRate,FROM_1_TO_0);
					}
					if(getChildAt(1) != null){
						View v = getChildAt(1);
						int leftMargin = getChildAt(1).getMeasuredWidth() / 2 + getChildAt(2).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,smallRate,NO);
					}
					if(getChildAt(0) != null){
						View v = getChildAt(0);
						int leftMargin = getChildAt(0).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,smallRate,NO);
					}
					if(getChildAt(3) != null){
						View v = getChildAt(3);
						int leftMargin = getChildAt(3).getMeasuredWidth() / 2 + getChildAt(0).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,bigRate,NO);
					}
					if(getChildAt(4) != null){
						View v = getChildAt(4);
						int leftMargin = getChildAt(4).getMeasuredWidth() / 2 + getChildAt(3).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,bigRate,NO);
					}
					break;
				// From 1 to 2: child 2 is already hidden and keeps its size, child 1 fades out
				// while shrinking, children 0 and 3 shrink, and child 4 grows to big.
				case 1:
					if(getChildAt(2) != null){
						View v = getChildAt(2);
						int leftMargin = getChildAt(2).getMeasuredWidth();
						translateAndScale(v,leftMargin + distance,true,rate,NO);
					}
					if(getChildAt(1) != null){
						View v = getChildAt(1);
						int leftMargin = getChildAt(1).getMeasuredWidth() / 2 + getChildAt(2).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,smallRate,FROM_1_TO_0);
					}
					if(getChildAt(0) != null){
						View v = getChildAt(0);
						int leftMargin = getChildAt(0).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,smallRate,NO);
					}
					if(getChildAt(3) != null){
						View v = getChildAt(3);
						int leftMargin = getChildAt(3).getMeasuredWidth() / 2 + getChildAt(0).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,smallRate,NO);
					}
					if(getChildAt(4) != null){
						View v = getChildAt(4);
						int leftMargin = getChildAt(4).getMeasuredWidth() / 2 + getChildAt(3).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,true,bigRate,NO);
					}
					break;
				}
				count++;
			}
			break;
		}
	}
	
	
	/**
	 * Mirror of startMoveToLelf: every child moves left and count drops by one.
	 */
	public void startMoveToRight(){
		switch(mode){
		
		case SMALL_THREE:
			// Small mode counts stay at or below 0, so this allows two steps with three children
			// (0 to -1 to -2), one with two, and none with one.
			if(childCount - 1 > Math.abs(count)){
				//根据count的值来决定移动的次数
			
				switch(count){
				// From -1 to -2: children 0 and 1 shrink and child 2 grows, so child 2 takes the
				// focus.
				case -1:
					if(getChildAt(0) != null){
						View v = getChildAt(0);
						int leftMargin = smallWidth / 2 + getChildAt(0).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,false,smallRate,NO);
					}
					if(getChildAt(1) != null){
						View v = getChildAt(1);
						int leftMargin = getChildAt(0).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,false,smallRate,NO);
					}
					if(getChildAt(2) != null){
						View v = getChildAt(2);
						int leftMargin = getChildAt(2).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,false,bigRate,NO);
					}
					break;
				// From 0 to -1: child 0 shrinks from big to middle, and children 1 and 2 each grow
				// one tier.
				case 0:
					if(getChildAt(0) != null){
						View v = getChildAt(0);
						int leftMargin = getChildAt(0).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,false,smallRate,NO);
					}
					if(getChildAt(1) != null){
						View v = getChildAt(1);
						int leftMargin = getChildAt(0).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,false,bigRate,NO);
					}
					if(getChildAt(2) != null){
						View v = getChildAt(2);
						int leftMargin = getChildAt(2).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,leftMargin + distance,false,bigRate,NO);
					}
					break;
				}
				count--;
			}
			break;
		case BIG_THREE:
			// Stops at -2, the leftmost position.
			if(count > -2){
				switch(count){
				// From -1 to -2: children 0 and 1 shrink, child 2 grows, and children 3 and 4 only
				// slide.
				case -1:
					if(getChildAt(0) != null){
						View v = getChildAt(0);
						int rightMargin = getChildAt(0).getMeasuredWidth() / 2 + getChildAt(3).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,smallRate,NO);
					}
					if(getChildAt(1) != null){
						View v = getChildAt(1);
						int rightMargin = getChildAt(1).getMeasuredWidth() / 2 + getChildAt(0).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,smallRate,NO);
					}
					if(getChildAt(2) != null){
						View v = getChildAt(2);
						int rightMargin = getChildAt(1).getMeasuredWidth() / 2 + getChildAt(2).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,bigRate,NO);
					}
					if(getChildAt(3) != null){
						View v = getChildAt(3);
						int rightMargin = getChildAt(3).getMeasuredWidth() / 2 + getChildAt(3).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,rate,NO);
					}
					if(getChildAt(4) != null){
						View v = getChildAt(4);
						int rightMargin = getChildAt(4).getMeasuredWidth();
						translateAndScale(v,rightMargin + distance,false,rate,NO);
					}
					break;
				// From 0 to -1: children 0 and 3 shrink, children 1 and 2 grow, and child 4 only
				// slides.
				case 0:
					if(getChildAt(0) != null){
						View v = getChildAt(0);
						int rightMargin = getChildAt(0).getMeasuredWidth() / 2 + getChildAt(3).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,smallRate,NO);
					}
					if(getChildAt(1) != null){
						View v = getChildAt(1);
						int rightMargin = getChildAt(1).getMeasuredWidth() / 2 + getChildAt(0).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,bigRate,NO);
					}
					if(getChildAt(2) != null){
						View v = getChildAt(2);
						int rightMargin = getChildAt(1).getMeasuredWidth() / 2 + getChildAt(2).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,bigRate,NO);
					}
					if(getChildAt(3) != null){
						View v = getChildAt(3);
						int rightMargin = getChildAt(3).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,smallRate,NO);
					}
					if(getChildAt(4) != null){
						View v = getChildAt(4);
						int rightMargin = getChildAt(4).getMeasuredWidth();
						translateAndScale(v,rightMargin + distance,false,rate,NO);
					}
					break;
				// From 1 to 0: children 0, 1 and 2 grow, with child 2 fading back in from the
				// smallest tier, and children 3 and 4 shrink.
				case 1:
					if(getChildAt(0) != null){
						View v = getChildAt(0);
						int rightMargin = getChildAt(0).getMeasuredWidth() / 2 + getChildAt(3).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,bigRate,NO);
					}
					if(getChildAt(1) != null){
						View v = getChildAt(1);
						int rightMargin = getChildAt(1).getMeasuredWidth() / 2 + getChildAt(0).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,bigRate,NO);
					}
					if(getChildAt(2) != null){
						View v = getChildAt(2);
						int rightMargin = getChildAt(2).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,bigRate,FROM_0_TO_1);
					}
					if(getChildAt(3) != null){
						View v = getChildAt(3);
						int rightMargin = getChildAt(3).getMeasuredWidth() / 2 + getChildAt(0).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,smallRate,NO);
					}
					if(getChildAt(4) != null){
						View v = getChildAt(4);
						int rightMargin = getChildAt(4).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,smallRate,NO);
					}
					break;
				// From 2 to 1: child 1 fades back in while growing, children 0 and 3 grow, child 2
				// keeps its smallest size, and child 4 shrinks.
				case 2:
					if(getChildAt(0) != null){
						View v = getChildAt(0);
						int rightMargin = getChildAt(0).getMeasuredWidth() / 2 + getChildAt(3).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,bigRate,NO);
					}
					if(getChildAt(1) != null){
						View v = getChildAt(1);
						int rightMargin = getChildAt(1).getMeasuredWidth() / 2 + getChildAt(0).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,bigRate,FROM_0_TO_1);
					}
					if(getChildAt(2) != null){
						View v = getChildAt(2);
						int rightMargin = getChildAt(2).getMeasuredWidth() / 2 + getChildAt(1).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,rate,NO);
					}
					if(getChildAt(3) != null){
						View v = getChildAt(3);
						int rightMargin = getChildAt(3).getMeasuredWidth() / 2 + getChildAt(4).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,bigRate,NO);
					}
					if(getChildAt(4) != null){
						View v = getChildAt(4);
						int rightMargin = getChildAt(3).getMeasuredWidth() / 2 + getChildAt(4).getMeasuredWidth() / 2;
						translateAndScale(v,rightMargin + distance,false,smallRate,NO);
					}
					break;
				}
				count--;
			}
			break;
		}
	}
	
	/**
	 * While the scroller holds an unfinished scroll, moves the group's content to the scroller's
	 * current position and asks for another frame.
	 */
	@Override  
	public void computeScroll() {
		if (mScroller != null && mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());  
		   	postInvalidate();  
		}
	}  
	
	/**
	 * Takes the size from the spec for AT_MOST and EXACTLY; for UNSPECIFIED the result is 0.
	 */
	private int measureWidth(int pWidthMeasureSpec){
		
		int result = 0;
		int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
		int widthSize = MeasureSpec.getSize(pWidthMeasureSpec);
		
		switch(widthMode){
		
		case MeasureSpec.UNSPECIFIED:
			break;
		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY:
			result = widthSize;
			break;
		}
		return result;
	}
	
	/**
	 * Same rule as measureWidth, applied to the height spec.
	 */
	private int measureHeight(int pHeightMeasureSpec) {
		
		int result = 0;
		
		int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);
		int heightSize = MeasureSpec.getSize(pHeightMeasureSpec);
		
		switch (heightMode) {
        case MeasureSpec.UNSPECIFIED:
            break;
        case MeasureSpec.AT_MOST:
        case MeasureSpec.EXACTLY:
            result = heightSize;
            break;
        }
		return result;
	}
	
	/**
	 * Each child carries fixed pixel layout params, set in init or at the end of its last
	 * animation, and those params decide the child's measured width and height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		
		measureChildren(width, width);
		
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Places the children for the current count. The focused child's left edge goes at 2 *
	 * distance, later children follow to its right with a gap of distance, and earlier or off-row
	 * children stack leftwards from x = distance, partly or fully off screen. Every child is
	 * centred vertically on b / 2.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		//设定默认图片间距
		if(distance == 0){
			// Applied only while no distance is set, for example r = 1920 gives 1920 / 15 = 128.
			distance = r / 15;
		}
		
		switch(count){
		
		// With distance 128 and widths 300, 210 and 147, children 0, 1 and 2 span 256..556,
		// 684..894 and 1022..1169.
		case 0:
			setClickListenerToView(0);
			measured = distance * 2;
			for(int i = 0; i < 3; i++){
				View cView = getChildAt(i);
				if(cView != null){
					int childHeight = cView.getMeasuredHeight();
					int childWidth = cView.getMeasuredWidth();
					cView.layout(measured, b / 2 - childHeight / 2, measured + childWidth, b / 2 + childHeight / 2);
					measured += childWidth + distance;
				}
			}
			// In big mode, children 3 and 4 stack leftwards: child 3's right edge sits at
			// distance, and child 4 lies further left, one gap away.
			measured = distance;
			if(mode == BIG_THREE){
				for(int i = 3; i < childCount; i++){
					View cView = getChildAt(i);
					if(cView != null){
						int childHeight = cView.getMeasuredHeight();
						int childWidth = cView.getMeasuredWidth();
						cView.layout(measured - childWidth, b / 2 - childHeight / 2, measured, b / 2 + childHeight / 2);
						measured -= childWidth + distance;
					}
				}
			}
			
			measured = 0;
			break;
			
		// Child 3 holds the focus slot, child 4 sits just left of it, and children 0, 1 and 2
		// follow to the right of child 3.
		case 1:
			setClickListenerToView(3);
			measured = distance * 2;
			int child3Width = 0;
			View child3 = getChildAt(3);
			if(child3 != null){
				int child3Height = child3.getMeasuredHeight();
				child3Width = child3.getMeasuredWidth();
				child3.layout(measured, b / 2 - child3Height / 2, measured + child3Width, b / 2 + child3Height / 2);
			}
			measured = distance;
			if(getChildAt(4) != null){
				View child4 = getChildAt(4);
				int child4Height = child4.getMeasuredHeight();
				int child4Width = child4.getMeasuredWidth();
				child4.layout(-child4Width + measured, b / 2 - child4Height / 2, measured, b / 2 + child4Height / 2);
			}
			measured = distance * 3 + child3Width;
			for(int i = 0; i < 3; i++){
				View cView = getChildAt(i);
				if(cView != null){
					int childHeight = cView.getMeasuredHeight();
					int childWidth = cView.getMeasuredWidth();
					cView.layout(measured, b / 2 - childHeight / 2, measured + childWidth, b / 2 + childHeight / 2);
					measured += childWidth + distance;
				}
			}
			measured = 0;
			break;
			
		// Children from the last one down to 3 come first from 2 * distance, then children 0, 1
		// and 2 continue the same row.
		case 2:
			setClickListenerToView(4);
			measured = distance * 2;
			for(int i = getChildCount() - 1; i > 2; i--){
				View cView = getChildAt(i);
				if(cView != null){
					int childHeight = cView.getMeasuredHeight();
					int childWidth = cView.getMeasuredWidth();
					cView.layout(measured, b / 2 - childHeight / 2, measured + childWidth, b / 2 + childHeight / 2);
					measured += childWidth + distance;
				}
			}
			for(int i = 0; i < 3; i++){
				View cView = getChildAt(i);
				if(cView != null){
					int childHeight = cView.getMeasuredHeight();
					int childWidth = cView.getMeasuredWidth();
					cView.layout(measured, b / 2 - childHeight / 2, measured + childWidth, b / 2 + childHeight / 2);
					measured += childWidth + distance;
				}
			}
			measured = 0;
			break;
			
		// Child 0 sits left of x = distance, children 1 and 2 start at 2 * distance, and in big
		// mode the remaining children continue left of child 0.
		case -1:
			setClickListenerToView(1);
			int child0Width = 0;
			View child0 = getChildAt(0);
			if(child0 != null){
				int child0Height = child0.getMeasuredHeight();
				child0Width = child0.getMeasuredWidth();
				child0.layout(-child0Width + distance, b / 2 - child0Height / 2, distance + 0, b / 2 + child0Height / 2);
			}
			for(int i = 1; i < 3; i++){
				View cView = getChildAt(i);
				if(cView != null){
					int childHeight = cView.getMeasuredHeight();
					int childWidth = cView.getMeasuredWidth();
					cView.layout(measured + distance * 2, b / 2 - childHeight / 2, measured + distance * 2 + childWidth, b / 2 + childHeight / 2);
					measured += childWidth + distance;
				}
			}
			if(mode == BIG_THREE){
				measured = - child0Width;
				for(int i = 3; i < childCount; i++){
					View cView = getChildAt(i);
					if(cView != null){
						int childHeight = cView.getMeasuredHeight();
						int childWidth = cView.getMeasuredWidth();
						cView.layout(measured - childWidth, b / 2 - childHeight / 2, measured, b / 2 + childHeight / 2);
						measured -= childWidth + distance;
					}
				}
			}
			measured = 0;
			break;
			
		// Child 1 ends at x = distance and child 0 lies left of it, while child 2 takes the focus
		// slot at 2 * distance.
		case -2:
			setClickListenerToView(2);
			for(int i = 1; i >= 0; i--){
				View cView = getChildAt(i);
				if(cView != null){
					int childHeight = cView.getMeasuredHeight();
					int childWidth = cView.getMeasuredWidth();
					cView.layout(-childWidth + measured + distance, b / 2 - childHeight / 2, measured + distance, b / 2 + childHeight / 2);
					measured -= childWidth + distance;
				}
			}
			View cView2 = getChildAt(2);
			if(cView2 != null){
				int childHeight = cView2.getMeasuredHeight();
				int childWidth = cView2.getMeasuredWidth();
				cView2.layout(distance * 2, b / 2 - childHeight / 2, distance * 2 + childWidth, b / 2 + childHeight / 2);
			}
			
			if(mode == BIG_THREE){
				// Big mode always has at least four children, so children 0 and 1 exist here.
				measured = -(getChildAt(1).getMeasuredWidth() + getChildAt(0).getMeasuredWidth() + distance);
				for(int i = 3; i < childCount; i++){
					View cView = getChildAt(i);
					if(cView != null){
						int childHeight = cView.getMeasuredHeight();
						int childWidth = cView.getMeasuredWidth();
						cView.layout(measured - childWidth, b / 2 - childHeight / 2, measured, b / 2 + childHeight / 2);
						measured -= childWidth + distance;
					}
				}
			}
			measured = 0;
			break;
		}
		// Runs at the end of every layout pass, including the one requested by the animations' new
		// layout params, which re-enables moves.
		setTurn(true);	//动画结束后将标志位置为true
	}
	
	/**
	 * Animates one child by distance pixels, to the right when isRight is true and to the left
	 * otherwise, while scaling it by cRate around its centre. alphaMode adds a fade-out or a
	 * fade-in. When the animation ends, the child's layout params step one tier up or down, and
	 * the next layout gives it its lasting size and slot.
	 */
	private void translateAndScale(final View view, final int distance, final boolean isRight, final float cRate, final int alphaMode){
		if(view != null){
			
			setTurn(false);
			int translateLength = 0;
			if(!isRight){
				translateLength = -distance;
			}else{
				translateLength = distance;
			}
			animationSet = new AnimationSet(true);
			translate = new TranslateAnimation(0,translateLength,0,0);
			// rate is 1, so the scale runs from 1 to cRate, for example 1 to about 1.4286 for
			// middle to big.
			scaleAnimation = new ScaleAnimation(rate, rate * cRate, rate, rate * cRate, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
			// Fill-after is not set, so the transform drops when the set ends, and the new layout
			// params take over from there.
			translate.setFillEnabled(true);
			scaleAnimation.setFillEnabled(true);
			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(translate);
			if(alphaMode == FROM_0_TO_1){
				//透明度改变
				alphaAnimation = new AlphaAnimation(0.2f, 0.9f);
				alphaAnimation.setFillEnabled(true);
				animationSet.addAnimation(alphaAnimation);
			}else if(alphaMode == FROM_1_TO_0){
				alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
				alphaAnimation.setFillEnabled(true);
				animationSet.addAnimation(alphaAnimation);
			}
			// 500 ms for every part of the set, since the AnimationSet(true) above shares the
			// interpolator.
			animationSet.setDuration(500);
			animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
			view.startAnimation(animationSet);
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// Clears the 0 alpha left by the fade-out, so the animation's 0.2 to 0.9 shows as
					// it is.
					if(alphaMode == FROM_0_TO_1)
						view.setAlpha(1f);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(alphaMode == FROM_0_TO_1)
						view.setAlpha(0.9f);
					// The tier is found by comparing the current width to the tier widths. A width
					// that matches no tier, or a cRate of exactly 1, leaves the size unchanged.
					int w = view.getWidth();
			        int h = view.getHeight();
			        if(cRate > 1){
			        	//  表示由小变中或由中变大
				        if(w == widthMin){
				        	w = smallWidth;
				        	h = smallHeight;
				        }else if(w == smallWidth){
				        	w = middleWidth;
				        	h = middleHeight;
				        }else if(w == middleWidth){
				        	w = bigWidth;
				        	h = bigHeight;
				        }
			        }else if(cRate < 1){
			        	//  表示由大变中或由中变小
			        	if(w == bigWidth){
				        	w = middleWidth;
				        	h = middleHeight;
				        }else if(w == middleWidth){
				        	w = smallWidth;
				        	h = smallHeight;
				        }else if(w == smallWidth){
				        	w = widthMin;
				        	h = heightMin;
				        }
			        }
					LayoutParams layout = view.getLayoutParams();
					layout.width = w;
					layout.height = h;
					// A fade-out leaves the child at alpha 0, hidden until a later FROM_0_TO_1
					// animation restores it.
					if(alphaMode == FROM_1_TO_0)
						view.setAlpha(0.0f);
					view.setLayoutParams(layout);
				}
			});
		}
	}
	
	/**
	 * Only the first non-zero value counts, and only if it arrives before onLayout sets the
	 * default r / 15.
	 */
	public void setDistance(int distance) {
		if(distance != 0 && this.distance == 0)
			this.distance = distance;
	}
	
	/**
	 * Reports the focused child's id through focusPoint, then gives only that child a click
	 * listener that forwards its id. All other children get a null listener.
	 */
	private void setClickListenerToView(int index){
		if (getChildAt(index) != null) {
			if(mListener != null){
				mListener.focusPoint(getChildAt(index).getId());
				for(int i = 0; i < childCount; i++){
					View childView = getChildAt(i);
					if(i == index){
						childView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								mListener.onClick(v.getId());
							}
						});
						
					}else{
						childView.setOnClickListener(null);
					}
				}
			}
		}
	}
	
	/**
	 * Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
	 */
	private int dip2px(float dipValue){
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int)(dipValue * scale + 0.5f);
	}
	
	/**
	 * focusPoint is called on each handled layout pass with the focused child's resource id;
	 * onClick is called only for a click on the focused child.
	 */
	public static interface OnItemSelectListener{
		public void focusPoint(int id);
		public void onClick(int id);
	}
}
