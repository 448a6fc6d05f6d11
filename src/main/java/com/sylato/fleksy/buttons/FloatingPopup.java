package com.sylato.fleksy.buttons;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Popup view that is added to and removed from the WindowManager directly.
 */
public final class FloatingPopup {
    public WindowManager.LayoutParams layoutParams;
	public boolean showing;
    public View contentView;
    private final String logTag = "FLPopup";
    public WindowManager windowManager;

    public FloatingPopup(Context context) {
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = 1000;
        layoutParams.gravity = 51;
        layoutParams.format = -2;
        layoutParams.softInputMode = 0;
        // The mask only clears flags. All other fields keep their LayoutParams defaults.
        layoutParams.flags = layoutParams.flags & ~0x68218;
    }
    
    /**
	 * Hides the content view by setting its visibility to View.INVISIBLE.
	 */
	public final void hideContent() {
		// contentView must be set before this is called.
		contentView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Removes the popup view from the device's WindowManager.
	 */
	public final void dismiss() {
		// Repeated calls do nothing once showing is false. Whoever adds the view must set showing
		// to true.
		if (showing && contentView != null) {
			windowManager.removeView(contentView);
			showing = false;
		}
	}
}
