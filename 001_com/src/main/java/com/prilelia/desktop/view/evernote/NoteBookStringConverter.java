/*
 * Converts notebooks to and from their titles for the notebook combo box.
 */
package com.prilelia.desktop.view.evernote;

import com.prilelia.desktop.controller.EvernoteManager;
import com.prilelia.desktop.model.db.NoteBook;

import java.util.Optional;

import javafx.util.StringConverter;

import org.apache.commons.lang.StringUtils;

final class NoteBookStringConverter extends StringConverter<NoteBook>
{
	private EvernoteListView	owner;

	NoteBookStringConverter(EvernoteListView view)
	{
		this.owner = view;
	}

	@Override
	public final NoteBook fromString(final String string)
	{
		// Titles are compared exactly and case-sensitively; with duplicate titles any match may be
		// returned, and no match gives null.
		Optional <NoteBook> notebook = EvernoteManager.getInstance().notebooks
				.stream()
				.filter(t -> StringUtils.equals(t.getTitle(), string))
				.findAny();
		if (notebook.isPresent())
		{
			return notebook.get();
		}
		else
		{
			return null;
		}
	}

	@Override
	public final String toString(final NoteBook notebook)
	{
		// A null notebook or a null title shows as empty text.
		return (notebook == null) ? "" : StringUtils.defaultString(notebook.getTitle());
	}
}
