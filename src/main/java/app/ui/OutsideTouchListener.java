/*
 * Touch listener that lets touches inside a dialog's content pass and forwards touches outside it
 * to the dialog as a copied event.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class OutsideTouchListener implements android.view.View.OnTouchListener {


	public final Dialog dialog;

	public final int left;

	public final int top;

	public final int touchSlop;

	public OutsideTouchListener(Dialog dialog, Rect frame) {
		this.dialog = dialog;
		this.left = frame.left;
		this.top = frame.top;
		this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		View content = view.findViewById(android.R.id.content);

		// Content bounds are the frame offset plus the content view's position; with frame left
		// 10, content left 5 and width 100, x from 15 up to 115 counts as inside.
		int left = this.left + content.getLeft();
		int right = left + content.getWidth();
		int top = this.top + content.getTop();
		int bottom = top + content.getHeight();


		if (new RectF(left, top, right, bottom).contains(event.getX(), event.getY())) {

			// touch inside, we are good
			return false;
		} else {

			// touch outside, reroute it to the dialog

			MotionEvent copy = MotionEvent.obtain(event);
			if (event.getAction() == MotionEvent.ACTION_UP) copy.setAction(MotionEvent.ACTION_OUTSIDE);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				// this is needed for older android versions only
				copy.setAction(MotionEvent.ACTION_DOWN);
				// One pixel beyond the window touch slop above and left of the origin, so the
				// dialog's own bounds check treats the event as outside.
				copy.setLocation(-touchSlop - 1, -touchSlop - 1);
			}

			view.performClick();
			return dialog.onTouchEvent(copy);
		}
	}
}
