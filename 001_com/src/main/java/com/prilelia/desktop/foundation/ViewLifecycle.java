package com.prilelia.desktop.foundation;

/**
 * canBeClosed answers through the callback, possibly after the call has returned.
 */
public interface ViewLifecycle {
	
	void leaveView();
	
	/**
	 * Return whether it is OK to close the view
	 * 
	 * @param result (via callback)
	 */
	void canBeClosed(ResultCallback<Boolean> result);
	
	/**
	 * @param isInPopUpWindow Is the view opened in a pop-up window?
	 */
	void setIsInPopUpWindow(boolean isInPopUpWindow);

}
