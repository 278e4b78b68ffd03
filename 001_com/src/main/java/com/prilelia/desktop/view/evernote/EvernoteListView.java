/*
 * Lists the notes of one chosen notebook, filters them by search text and shows the selected
 * note's details in a pop-over. Choosing a notebook stores its pk as a property and installs a new
 * filtered list for it. The constructor then restores the stored notebook or falls back to the
 * first one. Selection changes and mouse clicks both open the details, and an optional listener is
 * told of each selected note.
 */
package com.prilelia.desktop.view.evernote;

import com.prilelia.desktop.controller.EvernoteManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.model.db.AccountTypeLabel;
import com.prilelia.desktop.model.db.Note;
import com.prilelia.desktop.model.db.NoteBook;
import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.LabelWithListener;
import com.prilelia.desktop.view.custom.ModuleBasePane;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.collections.WeakListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang.StringUtils;
import org.controlsfx.control.PopOver;

/**
 * Viewclass for showing a list of evernote notes.
 * 
 */
public class EvernoteListView extends ModuleBasePane 
{

	public ComboBox <NoteBook> comboBoxNoteBooks;
	public ListView <Note> listViewNotes;
	public TextField tfSearch;

	private NoteSelectionListener noteSelectedListener;
	
	PopOver detailPopOver = DialogUtils.createPopOver();

	public EvernoteListView(LayoutContext layoutContext, 
								NodeColorBinding nodeColorBinding) 
	{
		super(layoutContext, nodeColorBinding);

		// The combo box shows the manager's notebooks through a sorted view ordered by
		// NoteBook.compareTo.
		comboBoxNoteBooks.setItems(new SortedList<>(EvernoteManager.getInstance().notebooks,
												NoteBook::compareTo));
		
		comboBoxNoteBooks.valueProperty().addListener((observable, o, selectedNotebook) -> 
		{
			// The pk is saved under evnoteselgroup, which the constructor reads back below.
			PropertyUtils.setIntegerProperty("evnoteselgroup", selectedNotebook.getPk());
			FilteredList<Note> filteredNotes = new FilteredList <Note>
						(EvernoteManager.getInstance().getNotes(selectedNotebook), p -> true);
			
			// A new search listener is added on every notebook change, each bound to the filtered
			// list built for that change.
			tfSearch.textProperty().addListener(obs -> 
			{
                // The text is trimmed first. Empty text shows all notes; otherwise a note is kept
                // when its title contains the text, ignoring case, so " meet " matches "Team
                // Meeting".
                String filter = StringUtils.trim(tfSearch.getText());
                if (filter == null || filter.length() == 0) 
                {
                	filteredNotes.setPredicate(p -> true);
                }
                else 
                {
                	filteredNotes.setPredicate(note -> 
	                                StringUtils.containsIgnoreCase(note.getTitle(), 
	                                                             filter));   
	            }
            });
			
			listViewNotes.setItems(filteredNotes);
			listViewNotes.setCellFactory(n -> new NoteListCell(this));
			// The constructor replaces this placeholder with the account-type placeholder at its
			// end, and any later notebook change sets this one again.
			Label label = new Label(programSettings.bundle.getString("searchnoentriesfound"));
			label.getStyleClass().add("emptylisthint");
			listViewNotes.setPlaceholder(label);
		});

		if (PropertyUtils.hasProperty("evnoteselgroup")) 
		{
			NoteBook nb = EvernoteManager.getInstance().getNoteBookByPk((PropertyUtils.getIntegerProperty("evnoteselgroup",0)));
			if (nb != null) 
			{
				comboBoxNoteBooks.setValue(nb);
			}
		}

		// A missing or unmatched stored pk leaves the value empty, so the first notebook is chosen
		// if any exist. Each setValue call runs the value listener above at once.
		if (comboBoxNoteBooks.getValue() == null && EvernoteManager.getInstance().notebooks.size() > 0) 
		{
			comboBoxNoteBooks.setValue(EvernoteManager.getInstance().notebooks.get(0));
		}
		
		comboBoxNoteBooks.setConverter(new NoteBookStringConverter(this));
		comboBoxNoteBooks.setCellFactory(new NoteBookCellFactory(this));

		this.listViewNotes.getSelectionModel()
			.selectedItemProperty()
			.addListener((observable, oldNote, newNote) -> showNoteDetails(newNote));

		// Several notes may be selected, but the details view and the listener get only the single
		// selected item.
		this.listViewNotes.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);		
		this.listViewNotes.setOnDragDetected(new NoteDragStartHandler(this));
		this.listViewNotes.setOnMouseClicked((MouseEvent me) -> showNoteDetails(listViewNotes.getSelectionModel().getSelectedItem()));
		
		AccountManager accountManager = AccountManager.getInstance(layoutContext.bundle);
		
		StackPane placeholder = new StackPane();
		LabelWithListener placeholderLabel = new LabelWithListener(new AccountTypeLabel(accountManager, Account.AccountType.EVERNOTE, 
				layoutContext.bundle.getString("noevernotenotes"),
				layoutContext.bundle.getString("noevernoteaccounts")));
		placeholderLabel.setWrapText(true);
		placeholderLabel.setMaxWidth(200.0);
		// The weak wrapper lets the account list notify the label without keeping it alive; the
		// placeholder pane's reference keeps it in use.
		accountManager.accounts.addListener(new WeakListChangeListener(placeholderLabel));
		placeholder.getChildren().add(placeholderLabel);
		this.listViewNotes.setPlaceholder(placeholder);
		
	}

	private void showNoteDetails(Note evernoteNote) 
	{
		NoteBook notebook = comboBoxNoteBooks.getSelectionModel().getSelectedItem();
		if (evernoteNote != null) 
		{
			// A detached pop-over is left with its content, and a new one is created for this
			// note.
			if (detailPopOver.isDetached()) 
			{
				detailPopOver = DialogUtils.createPopOver();
			}
			
			// Each call builds a new details view, which starts its own fetch of the note.
			detailPopOver.setContentNode(new EvernoteDetailsView(evernoteNote, programSettings, notebook, true));
	
			if (!detailPopOver.isShowing()) 
			{
				detailPopOver.show(listViewNotes);
			}
		}
		// The listener is called even when the note is null, for example after the selection is
		// cleared.
		if (noteSelectedListener != null) 
		{
			noteSelectedListener.noteSelected(evernoteNote);
		}
	}

	public void setNoteSelectedListener(NoteSelectionListener noteSelectedListener) 
	{
		this.noteSelectedListener = noteSelectedListener;
	}

	@Override
	public final String getXMLFilename() 
	{
		return "/com/prilelia/desktop/controller/evernotelist.fxml";
	}

	public void onClear()
	{
		// Clearing the text fires the search listener, which restores the show-all predicate.
		this.tfSearch.setText("");
	}

	@Override
	public String getSettingsString()
	{
		return null;
	}

	@Override
	public String getNodeName(LayoutContext layoutContext)
	{
		return layoutContext.bundle.getString("evernote");
	}
}
