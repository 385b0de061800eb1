/*
 * A RelativeLayout that, once init is called, shows a toggle button with a cross image and a group
 * of child image buttons anchored at the corner or edge chosen by a position constant. init sizes
 * this layout from the first image and the radius, builds a container of hidden child buttons plus
 * the toggle, and passes the container, position and radius to PathButtonAnimations. The toggle
 * click, expand and collapse start that helper's in or out animation, rotate the cross and update
 * areButtonsShowing, the shared open/closed state. init must run before expand or collapse, since
 * myani and cross are created there.
 */
package com.belretro.androidcore.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belretro.androidcore.utils.UiUtils;

@SuppressLint("ViewConstructor")
public class CopyOfPathButtonLayout extends RelativeLayout

{
	private final static String TAG = "PathButtonLayout";
	/**
	 * These values are compared with == in init to pick two alignment rules; any other value keeps
	 * the default bottom, centre-horizontal placement.
	 */
	public static byte RIGHTBOTTOM = 1;// 扇形在button的右下方
	public static byte CENTERBOTTOM = 2;
	public static byte LEFTBOTTOM = 3;
	public static byte LEFTCENTER = 4;
	public static byte LEFTTOP = 5;
	public static byte CENTERTOP = 6;
	public static byte RIGHTTOP = 7;
	public static byte RIGHTCENTER = 8;
	public static byte LINE_BOTTOM = 9;

	private Context mContext;
	private boolean hasInit = false;
	/**
	 * True after expand or an opening click, false after collapse or a closing click.
	 */
	private boolean areButtonsShowing = false;
	private ImageView cross;
	private PathButtonAnimations myani;
	/**
	 * Ids given to the child button wrappers, paired by index with the image resources.
	 */
	private int[] mButtonIds;

	private int mChildWidth;

	private LinearLayout[] llayouts;
	/**
	 * Animation length in milliseconds, replaced by init's durationMillis.
	 */
	private int duretime = 300;

	public CopyOfPathButtonLayout(Context context)
	{
		super(context);
		this.mContext = context;
	}

	public CopyOfPathButtonLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.mContext = context;
	}

	public CopyOfPathButtonLayout(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public void init(int[] imgResId, int[] buttonIds, int showhideButtonId,
			int crossId, byte position, int radius, int childWidth,
			int durationMillis)
	{
		// The arrays are paired by index; at least one image is needed because imgResId[0] sizes
		// the layout.
		if (imgResId.length != buttonIds.length)
		{
			throw new IllegalArgumentException(
					"imgResId.length != buttonIds.length");
		}
		mButtonIds = buttonIds;
		mChildWidth = childWidth;
		this.duretime = durationMillis;

		int rule1 = RelativeLayout.ALIGN_PARENT_BOTTOM;
		int rule2 = RelativeLayout.CENTER_HORIZONTAL;

		// Each position picks a vertical and a horizontal rule; for example, RIGHTBOTTOM aligns to
		// the parent's bottom and right.
		if (position == RIGHTBOTTOM)
		{
			rule1 = RelativeLayout.ALIGN_PARENT_BOTTOM;
			rule2 = RelativeLayout.ALIGN_PARENT_RIGHT;
		} else if (position == CENTERBOTTOM)
		{
			rule1 = RelativeLayout.ALIGN_PARENT_BOTTOM;
			rule2 = RelativeLayout.CENTER_HORIZONTAL;
		} else if (position == LEFTBOTTOM)
		{
			rule1 = RelativeLayout.ALIGN_PARENT_BOTTOM;
			rule2 = RelativeLayout.ALIGN_PARENT_LEFT;
		} else if (position == LEFTCENTER)
		{
			rule1 = RelativeLayout.CENTER_VERTICAL;
			rule2 = RelativeLayout.ALIGN_PARENT_LEFT;
		} else if (position == LEFTTOP)
		{
			rule1 = RelativeLayout.ALIGN_PARENT_TOP;
			rule2 = RelativeLayout.ALIGN_PARENT_LEFT;
		} else if (position == CENTERTOP)
		{
			rule1 = RelativeLayout.ALIGN_PARENT_TOP;
			rule2 = RelativeLayout.CENTER_HORIZONTAL;
		} else if (position == RIGHTTOP)
		{
			rule1 = RelativeLayout.ALIGN_PARENT_TOP;
			rule2 = RelativeLayout.ALIGN_PARENT_RIGHT;
		} else if (position == RIGHTCENTER)
		{
			rule1 = RelativeLayout.CENTER_VERTICAL;
			rule2 = RelativeLayout.ALIGN_PARENT_RIGHT;
		} else if (position == LINE_BOTTOM)
		{
			rule1 = RelativeLayout.ALIGN_PARENT_RIGHT;
			rule2 = RelativeLayout.ALIGN_PARENT_BOTTOM;
		}
		// This view must already carry RelativeLayout layout params, for example from a layout
		// inside a RelativeLayout.
		LayoutParams thislps = (LayoutParams) this.getLayoutParams();
		// 调整自身layout的大小为合适的值
		Bitmap mBottom = BitmapFactory.decodeResource(mContext.getResources(),
				imgResId[0]);
		// Only a fixed size that is too small is enlarged; MATCH_PARENT and WRAP_CONTENT are left
		// as they are. With an image width of 100 and radius 200, the limit is 320, so a width of
		// 300 becomes 340; centred positions double both, giving 640 and 680.
		if (position == CENTERBOTTOM || position == CENTERTOP)
		{
			if (thislps.width != ViewGroup.LayoutParams.MATCH_PARENT
					&& thislps.width != ViewGroup.LayoutParams.WRAP_CONTENT
					&& thislps.width < (mBottom.getWidth() + radius + radius
							* 0.1) * 2)
			{
				thislps.width = (int) ((mBottom.getWidth() + radius * 1.2) * 2);
			}
		} else
		{
			if (thislps.width != ViewGroup.LayoutParams.MATCH_PARENT
					&& thislps.width != ViewGroup.LayoutParams.WRAP_CONTENT
					&& thislps.width < mBottom.getWidth() + radius + radius
							* 0.1)
			{
				thislps.width = (int) (mBottom.getWidth() + radius * 1.2);
			}
		}
		// Height follows the same rule, doubled for the two vertically centred positions.
		if (position == LEFTCENTER || position == RIGHTCENTER)
		{
			if (thislps.height != ViewGroup.LayoutParams.MATCH_PARENT
					&& thislps.height != ViewGroup.LayoutParams.WRAP_CONTENT
					&& thislps.height < (mBottom.getHeight() + radius + radius
							* 0.1) * 2)
			{
				thislps.height = (int) ((mBottom.getHeight() + radius * 1.2) * 2);
			}
		} else
		{
			if (thislps.height != ViewGroup.LayoutParams.MATCH_PARENT
					&& thislps.height != ViewGroup.LayoutParams.WRAP_CONTENT
					&& thislps.height < mBottom.getHeight() + radius + radius
							* 0.1)
			{
				thislps.height = (int) (mBottom.getHeight() + radius * 1.2);
			}
		}
		this.setLayoutParams(thislps);

		// rl1 holds the child buttons; rlButton is the toggle that carries the cross.
		RelativeLayout rl1 = new RelativeLayout(mContext);
		rlButton = new RelativeLayout(mContext);

		llayouts = new LinearLayout[imgResId.length];

		for (int i = 0; i < imgResId.length; i++)
		{
			ImageView img = new ImageView(mContext);
			img.setImageResource(imgResId[i]);
			LinearLayout.LayoutParams llps = new LinearLayout.LayoutParams(
					mChildWidth, mChildWidth);
			Log.d(TAG, "mChildWidth = " + mChildWidth);
			img.setLayoutParams(llps);

			llayouts[i] = new LinearLayout(mContext);
			// The wrapper, not the image, gets the caller's id, so later click listeners receive
			// it and can tell the buttons apart.
			llayouts[i].setId(mButtonIds[i]);
			llayouts[i].addView(img);

			RelativeLayout.LayoutParams rlps = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// All children share the toggle's anchor rules and start invisible.
			rlps.alignWithParent = true;
			rlps.addRule(rule1, RelativeLayout.TRUE);
			rlps.addRule(rule2, RelativeLayout.TRUE);
			llayouts[i].setLayoutParams(rlps);
			llayouts[i].setVisibility(View.INVISIBLE);
			rl1.addView(llayouts[i]);
		}

		RelativeLayout.LayoutParams rlps1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rlps1.alignWithParent = true;
		rlps1.addRule(rule1, RelativeLayout.TRUE);
		rlps1.addRule(rule2, RelativeLayout.TRUE);
		rl1.setLayoutParams(rlps1);

		RelativeLayout.LayoutParams buttonlps = new RelativeLayout.LayoutParams(
				mChildWidth, mChildWidth);

		buttonlps.alignWithParent = true;
		buttonlps.addRule(rule1, RelativeLayout.TRUE);
		buttonlps.addRule(rule2, RelativeLayout.TRUE);
		rlButton.setLayoutParams(buttonlps);
		rlButton.setBackgroundResource(showhideButtonId);

		cross = new ImageView(mContext);
		cross.setImageResource(crossId);
		// The cross is a fixed 40dp square, centred on the toggle whatever mChildWidth is.
		RelativeLayout.LayoutParams crosslps = new RelativeLayout.LayoutParams(
				UiUtils.dip2px(mContext, 40), UiUtils.dip2px(mContext, 40));
		crosslps.alignWithParent = true;
		crosslps.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.TRUE);

		cross.setLayoutParams(crosslps);

		rlButton.addView(cross);

		myani = new PathButtonAnimations(rl1, position, radius);

		rlButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opening rotates the cross from 0 to -270 degrees and closing brings it back,
				// over the same duration as the children's animation.
				if (areButtonsShowing)
				{
					myani.startAnimationsOut(duretime);
					cross.startAnimation(PathButtonAnimations.getRotateAnimation(-270, 0, duretime));
				} else
				{
					myani.startAnimationsIn(duretime);
					cross.startAnimation(PathButtonAnimations.getRotateAnimation(0, -270, duretime));
				}
				// The state flips on every tap, even while an earlier animation is still running.
				areButtonsShowing = !areButtonsShowing;
			}
		});

		// One full turn over 200 ms as soon as init runs.
		cross.startAnimation(PathButtonAnimations.getRotateAnimation(0, 360, 200));

		// rl1 is added first, so the toggle is drawn on top of the children.
		this.addView(rl1);
		this.addView(rlButton);
		// Set only after every view is added; an exception earlier in init leaves it false.
		hasInit = true;
	}

	private RelativeLayout rlButton;

	/**
	 * Does not check areButtonsShowing, so calling it while closed plays the closing animation
	 * again.
	 */
	public void collapse()
	{
		myani.startAnimationsOut(duretime);
		cross.startAnimation(PathButtonAnimations.getRotateAnimation(-270, 0, duretime));
		areButtonsShowing = false;
	}

	public void expand()
	{
		myani.startAnimationsIn(duretime);
		cross.startAnimation(PathButtonAnimations.getRotateAnimation(0, -270, duretime));
		areButtonsShowing = true;
	}

	public boolean isInit()
	{
		return hasInit;
	}

	public boolean isShow()
	{
		return areButtonsShowing;
	}

	/**
	 * Wraps the one listener for every child; before init llayouts is null and nothing is set, and
	 * a later call replaces the earlier wrappers.
	 */
	public void setButtonsOnClickListener(final OnClickListener l)
	{
		if (llayouts != null)
		{
			for (int i = 0; i < llayouts.length; i++)
			{
				if (llayouts[i] != null)
				{
					llayouts[i].setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// Closing starts before the caller's handler runs; the view passed on
							// is the wrapper whose id came from buttonIds.
							collapse();
							l.onClick(view);
						}
					});
				}
			}
		}
	}
}
