/*
 * Shows a note's title and its notebook's title, and opens the note in the system browser when
 * clicked. Both open actions find the note's notebook, then the account by the notebook's account
 * key, and ask EvernoteManager for a URI: onWeb asks for the note link and onApp for the note view
 * URI.
 */
package com.prilelia.desktop.view.evernote;

import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.controller.EvernoteManager;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Note;
import com.prilelia.desktop.model.db.NoteBook;
import com.prilelia.desktop.view.custom.BaseControlVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.net.URI;

import javafx.scene.control.Label;

/**
 * Viewelement for showing an evernote note entry.
 * 
 */
public class EvernoteNoteView extends BaseControlVBox 
{	
	public Label labelTitle, labelFolder;
	private Note note;
	private LayoutContext settings;
	
	public EvernoteNoteView(Note note, LayoutContext settings) 
	{
        this.note = note;
        this.settings = settings;
		
		this.labelTitle.setText(note.getTitle());
		// The notebook title is read once at construction, so this label does not follow later
		// changes.
		this.labelFolder.setText(EvernoteManager.getNoteBook(note).getTitle());
		
		this.setOnMouseClicked(e -> onWeb());
	}

	public void onWeb() 
	{
		NoteBook notebook = EvernoteManager.getNoteBook(note);
        Account account = settings.database.getAccountByPk(notebook.getFkAccount());
		URI uri = EvernoteManager.getNoteLink(account, note);
		Browser.openURLWithSystemBrowser(uri);
	}
	
	public void onApp() 
	{
		NoteBook notebook = EvernoteManager.getNoteBook(note);
        Account account = settings.database.getAccountByPk(notebook.getFkAccount());
		URI uri = EvernoteManager.getNoteViewUri(account, note);
		Browser.openURLWithSystemBrowser(uri);
	}

	public Note getNote() 
	{
		return note;
	}

	@Override
	public final String getXMLFilename() 
	{
		return "/com/prilelia/desktop/controller/evernotenoteview.fxml";
	}
}
