/*
 * Menu action that copies the display comment of the event shown in the detail view to the
 * clipboard.
 */
package com.prilelia.desktop.view.detail;

import com.prilelia.desktop.foundation.DialogUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Copies the event comment to the clipboard.
 *
 */
final class CommentCopyHandler implements EventHandler<ActionEvent> {

	private DetailView detailView;

	CommentCopyHandler(DetailView view) {
		detailView = view;
	}

	@Override
	public final void handle(ActionEvent e) {
		// The view's event is read at click time, so a reloaded event's comment is copied.
		DialogUtils.copyToClipboard(detailView.event.getDisplayComment());
	}

}
