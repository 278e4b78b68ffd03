/*
 * Watches key presses; when Enter is pressed it asks the edit view to add a task row, passing
 * true, and it ignores all other keys.
 */
package com.prilelia.desktop.view.edit;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

final class EnterKeyHandler implements EventHandler<KeyEvent>
{
	private EditView	editView;

	EnterKeyHandler(EditView editView)
	{
		this.editView = editView;
	}

	@Override
	public final void handle(KeyEvent event)
	{
		if (event.getCode() == KeyCode.ENTER)
		{
			this.editView.addTaskRow(true);
		}

	}
}
