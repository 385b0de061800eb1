/*
 * Moves the children of one ViewGroup with ViewPropertyAnimator. The anchor position and radius
 * fixed at construction decide each child's target offset. startAnimationsIn makes the children
 * visible before sending them out, and startAnimationsOut hides them only after they are back.
 * getRotateAnimation separately builds a rotation around a view's centre.
 */
package com.belretro.androidcore.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Fan-out animations of the child buttons of CopyOfPathButtonLayout. The children all sit at the
 * toggle's anchor; startAnimationsIn moves them out onto an arc of the given radius (a line for
 * LINE_BOTTOM) that opens away from the anchor corner or edge, startAnimationsOut brings them
 * back and hides them. The children are moved by translation, so they are clickable where they
 * stop.
 */
public class PathButtonAnimations
{
	private ViewGroup clayout;
	private byte position;
	private int radius;

	public PathButtonAnimations(ViewGroup viewGroup, byte position, int radius)
	{
		this.clayout = viewGroup;
		this.position = position;
		this.radius = radius;
	}

	/**
	 * 展开
	 */
	public void startAnimationsIn(int durationMillis)
	{
		int count = clayout.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = clayout.getChildAt(i);
			float x;
			float y;
			// Example for LINE_BOTTOM: radius 300 and 3 children give x = -100, -200 and -300.
			if (position == CopyOfPathButtonLayout.LINE_BOTTOM)
			{
				// A row to the left of the button, evenly spaced up to the radius.
				x = -radius * (i + 1f) / count;
				y = 0;
			} else
			{
				// One child sits in the middle of the arc; more are spread from end to end.
				int[] arc = getArc();
				// Example: RIGHTBOTTOM with 3 children spreads them at 90, 135 and 180 degrees.
				double degree = count == 1 ? (arc[0] + arc[1]) / 2.0 : arc[0]
						+ (arc[1] - arc[0]) * i / (count - 1.0);
				x = (float) (radius * Math.cos(Math.toRadians(degree)));
				// y is negated because screen y grows downwards, so 90 degrees puts a child
				// straight above the anchor, at (0, -radius).
				y = (float) (-radius * Math.sin(Math.toRadians(degree)));
			}
			// Made visible before the move so the child is seen leaving the anchor, since
			// startAnimationsOut left it invisible.
			child.setVisibility(View.VISIBLE);
			child.animate().translationX(x).translationY(y)
					.setDuration(durationMillis)
					.setInterpolator(new OvershootInterpolator()).start();
		}
	}

	/**
	 * 收起
	 */
	public void startAnimationsOut(int durationMillis)
	{
		for (int i = 0; i < clayout.getChildCount(); i++)
		{
			final View child = clayout.getChildAt(i);
			child.animate().translationX(0).translationY(0)
					.setDuration(durationMillis)
					.setInterpolator(new AnticipateInterpolator())
					.withEndAction(new Runnable()
					{
						@Override
						public void run()
						{
							// An end action does not run when its animation is cancelled, so
							// calling startAnimationsIn during the close keeps the child visible.
							child.setVisibility(View.INVISIBLE);
						}
					}).start();
		}
	}

	/**
	 * 绕自身中心旋转，结束后保持角度
	 */
	public static Animation getRotateAnimation(float fromDegrees, float toDegrees, int durationMillis)
	{
		RotateAnimation rotate = new RotateAnimation(fromDegrees, toDegrees,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(durationMillis);
		// Keeps the final angle drawn after the end; as a view Animation it turns only the
		// drawing, not the touch area.
		rotate.setFillAfter(true);
		return rotate;
	}

	/**
	 * Start and end angle of the arc in degrees, counter-clockwise from the right (0 = right,
	 * 90 = up), opening into the layout from where the button is anchored.
	 */
	private int[] getArc()
	{
		if (position == CopyOfPathButtonLayout.RIGHTBOTTOM)
		{
			return new int[] { 90, 180 };
		} else if (position == CopyOfPathButtonLayout.LEFTBOTTOM)
		{
			return new int[] { 0, 90 };
		} else if (position == CopyOfPathButtonLayout.LEFTCENTER)
		{
			return new int[] { -90, 90 };
		} else if (position == CopyOfPathButtonLayout.LEFTTOP)
		{
			return new int[] { -90, 0 };
		} else if (position == CopyOfPathButtonLayout.CENTERTOP)
		{
			// The arc sweeps from left through down to right, the lower half circle under a
			// top-centre anchor.
			return new int[] { 180, 360 };
		} else if (position == CopyOfPathButtonLayout.RIGHTTOP)
		{
			return new int[] { 180, 270 };
		} else if (position == CopyOfPathButtonLayout.RIGHTCENTER)
		{
			return new int[] { 90, 270 };
		}
		// CENTERBOTTOM, and the default bottom-centre anchor of any other value.
		return new int[] { 0, 180 };
	}
}
