/*
 * Supplies the cells of the notebook combo box: each call returns a new NoteBookListCell given
 * this factory, and the list view argument is not used.
 */
package com.prilelia.desktop.view.evernote;

import com.prilelia.desktop.model.db.NoteBook;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

final class NoteBookCellFactory implements Callback<ListView<NoteBook>, ListCell<NoteBook>>
{
	private EvernoteListView	owner;

	NoteBookCellFactory(EvernoteListView view)
	{
		this.owner = view;
	}

	@Override
	public final ListCell<NoteBook> call(ListView<NoteBook> notebook)
	{
		return new NoteBookListCell(this);
	}
}
