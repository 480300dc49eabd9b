/*
 * Wraps a PopupWindow that closes itself on touches outside it, leaving subclasses to supply the
 * view and place the window. setContentView stores the view, and show() fails fast without one,
 * runs the onPrepare hook, then sets the background, wrap-content size, touch and focus flags and
 * content on the window. show() does not display anything, so a subclass must position and open
 * the window after calling it.
 */
package com.ralvidor.multimedia.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {
	
	protected PopupWindow popupWindow;
	protected WindowManager windowManager;
	
	protected View contentView;
	protected Drawable background = null;

	/**
	 * Constructor.
	 * 
	 * @param context Context
	 */
	public BasePopup(Context context) {	
		popupWindow = new PopupWindow(context);
		
		// Outside touches dismiss the popup and are consumed; every other event returns false and
		// takes its normal path.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				
				return false;
			}
			
		});

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}
	
	public void dismiss() {
		popupWindow.dismiss();
	}
	
	protected void onPrepare() {
		// Do nothing
	}
	
	protected void show() {
		
		if (contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		
		onPrepare();
		
		// Without a supplied drawable an empty BitmapDrawable is installed, so the window always
		// has a background set.
		if (background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		else {
			popupWindow.setBackgroundDrawable(background);
		}

		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(contentView);
		
	}
	
	public void setContentView(View contentView) {
		this.contentView = contentView;
		popupWindow.setContentView(contentView);
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

}
