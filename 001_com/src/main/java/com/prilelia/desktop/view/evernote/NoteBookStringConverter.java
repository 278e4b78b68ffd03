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
		Optional <NoteBook> notebook = EvernoteManager.getInstance().notebooks
				.stream()
				.filter(t -> StringUtils.equals(((NoteBook) t).getTitle(), string))
				.findAny();
		if (notebook.isPresent())
		{
			return ((NoteBook) notebook.get());
		}
		else
		{
			return null;
		}
	}

	@Override
	public final String toString(final NoteBook notebook)
	{
		NoteBook nb = (NoteBook) notebook;
		return (nb == null) ? "" : StringUtils.defaultString(nb.getTitle());
	}
}
