package com.prilelia.desktop.foundation;

/**
 * A {@link ChangeNotifier2} that notifies through {@link DialogUtils#runOnUiThread}.
 */
public final class UiThreadAction extends ChangeNotifier2 {

	@Override
	public final void notifyListeners() {
		// Notification is passed to DialogUtils.runOnFxThread; the superclass logic itself is
		// unchanged.
		DialogUtils.runOnFxThread(() -> {
			UiThreadAction.super.notifyListeners();
		});
	}
	
}
