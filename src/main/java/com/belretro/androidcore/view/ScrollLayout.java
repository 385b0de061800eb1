/*
 * Keeps the current page laid out at x = 0 and scrolls the view itself during a move, so the
 * scroll offset is back to 0 after every move. snapTo records the target page and direction in
 * mNextScreen and mDirect and starts the Scroller. mScrollRunnable then steps the Scroller every
 * 16 ms and on its last step makes the target current, lays the pages out around it and notifies
 * the listener. While a move runs, next() and previous() do nothing, and setToScreen cancels the
 * move.
 */
package com.belretro.androidcore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager of full-size child pages laid out side by side. next() and previous() scroll
 * one page with a Scroller and report to the PageListener when the move is done.
 * <p>
 * With setLoop(true) the pages form a ring: the pages are laid out around the current one
 * (half of them on each side), so the page after the last is child 0 and the move still goes
 * one page to the right. In share mode (setModel(1)) a move onto an empty page, one whose tag is
 * null, is refused and reported with isMove == false.
 */
public class ScrollLayout extends ViewGroup
{
	// 普通模式
	private static final int MODEL_NORMAL = 0;
	// 分享模式：不移动到空页面（tag为null）
	private static final int MODEL_SHARE = 1;
	private static final int SNAP_DURATION = 400;
	/**
	 * About one frame at 60 frames per second.
	 */
	private static final int FRAME_DELAY = 16;

	private Scroller mScroller;
	private int mCurScreen = 0;
	private int mNextScreen = 0;
	private int mDirect = PageListener.DIRECT_NONE;
	private boolean loop = false;
	private int model = MODEL_NORMAL;
	private PageListener pageListener;

	/**
	 * Steps the scroller by the clock, not by drawing, and finishes the move on its last step.
	 */
	private Runnable mScrollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// computeScrollOffset advances the Scroller to the current time; without it getCurrX
			// would not change.
			mScroller.computeScrollOffset();
			scrollTo(mScroller.getCurrX(), 0);
			if (mScroller.isFinished())
			{
				// Relayout plus the scroll reset shows the same pixels: the target page moves from
				// step*width to 0 as the scroll goes from step*width to 0, so nothing jumps.
				mCurScreen = mNextScreen;
				layoutPages();
				scrollTo(0, 0);
				notifyPage(mCurScreen, mDirect, true);
			} else
			{
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public ScrollLayout(Context context)
	{
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is measured to exactly this view's size, so each page fills it.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		layoutPages();
	}

	/**
	 * Lays each page out at its distance from the current page, which sits at 0.
	 */
	private void layoutPages()
	{
		int count = getChildCount();
		int width = getWidth();
		for (int i = 0; i < count; i++)
		{
			// Without loop, pages keep index order, e.g. page 3 with page 1 current sits two
			// widths to the right.
			int offset = i - mCurScreen;
			if (loop)
			{
				// With 5 pages and page 4 current: page 0 at +1, page 1 at +2, page 2 at -2.
				offset = ((offset % count) + count + count / 2) % count - count / 2;
			}
			// In loop mode offsets stay between -count/2 and count - count/2 - 1, e.g. -2 to 2 for
			// 5 pages.
			getChildAt(i).layout(offset * width, 0, (offset + 1) * width, getHeight());
		}
	}

	/**
	 * 设置是否循环
	 */
	public void setLoop(boolean loop)
	{
		this.loop = loop;
		requestLayout();
	}

	/**
	 * 设置模式：0 普通模式，1 分享模式（不移动到空页面）
	 */
	public void setModel(int model)
	{
		this.model = model;
	}

	public void setPageListener(PageListener pageListener)
	{
		this.pageListener = pageListener;
	}

	/**
	 * 取得当前屏的索引
	 */
	public int getCurScreen()
	{
		// During a move this is still the old page.
		return mCurScreen;
	}

	/**
	 * 移动到下一屏（向左滚动）。A key that comes while a move is running is ignored.
	 */
	public void next()
	{
		// A new Scroller starts finished, so the first call goes through.
		if (!mScroller.isFinished())
		{
			return;
		}
		int next = mCurScreen + 1;
		if (next >= getChildCount())
		{
			// At the last page without loop, -1 makes snapTo report that nothing moved.
			next = loop ? 0 : -1;
		}
		snapTo(next, 1, PageListener.DIRECT_NEXT);
	}

	/**
	 * 移动到上一屏（向右滚动）
	 */
	public void previous()
	{
		if (!mScroller.isFinished())
		{
			return;
		}
		int previous = mCurScreen - 1;
		if (previous < 0)
		{
			previous = loop ? getChildCount() - 1 : -1;
		}
		snapTo(previous, -1, PageListener.DIRECT_PREVIOUS);
	}

	/**
	 * 直接跳到指定屏，不滚动，也不通知PageListener
	 */
	public void setToScreen(int whichScreen)
	{
		removeCallbacks(mScrollRunnable);
		// abortAnimation leaves the Scroller finished, so next() and previous() respond again.
		mScroller.abortAnimation();
		mCurScreen = whichScreen;
		mNextScreen = whichScreen;
		layoutPages();
		scrollTo(0, 0);
	}

	/**
	 * Scrolls one page in the given direction (1 right, -1 left) to page whichScreen, or reports
	 * that nothing moved when there is no such page (-1) or share mode finds it empty.
	 */
	private void snapTo(int whichScreen, int step, int direct)
	{
		if (whichScreen < 0
				|| (model == MODEL_SHARE && getChildAt(whichScreen).getTag() == null))
		{
			// The listener gets the unchanged current page with isMove false.
			notifyPage(mCurScreen, direct, false);
			return;
		}
		mNextScreen = whichScreen;
		mDirect = direct;
		// dx is measured from the current scroll, which is 0 between moves, so the move covers
		// exactly one page width in 400 ms.
		mScroller.startScroll(getScrollX(), 0, step * getWidth() - getScrollX(), 0, SNAP_DURATION);
		// Removing first keeps a single runnable chain stepping the Scroller.
		removeCallbacks(mScrollRunnable);
		post(mScrollRunnable);
	}

	private void notifyPage(int page, int direct, boolean isMove)
	{
		if (pageListener != null)
		{
			pageListener.page(page, direct, isMove);
		}
	}

	/**
	 * 页面变化监听
	 */
	public interface PageListener
	{
		// 没有移动方向
		int DIRECT_NONE = 0;
		// 移动到上一屏
		int DIRECT_PREVIOUS = 1;
		// 移动到下一屏
		int DIRECT_NEXT = 2;

		/**
		 * 移动（或尝试移动）完成后调用
		 *
		 * @param page
		 *            移动后的当前屏索引
		 * @param direct
		 *            移动方向：DIRECT_PREVIOUS、DIRECT_NEXT 或 DIRECT_NONE
		 * @param isMove
		 *            是否真的换了一屏
		 */
		void page(int page, int direct, boolean isMove);
	}
}
