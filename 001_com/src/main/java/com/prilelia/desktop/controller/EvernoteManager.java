/*
 * Synchronises one Evernote account into the local database and builds links, text markers and
 * views for the stored notes. syncNotes compares the server's update count with the count saved in
 * the account, syncs notebooks against calendars and NoteBook rows, and then pages through note
 * chunks. Each note becomes a local Note row, and a timed Event is kept while the note has an open
 * reminder. The instance list `notebooks` caches every NoteBook row and is refilled by
 * reloadNotebooks. The static helpers resolve a note's account through its notebook before
 * contacting the server.
 */
package com.prilelia.desktop.controller;

import com.prilelia.common.formatting.DayEntry;
import com.prilelia.common.formatting.ListSyncer;
import com.prilelia.desktop.foundation.MailSignInException;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Account.AccountType;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.NoteBook;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.RemoveableRow;
import com.prilelia.desktop.view.evernote.EvernoteNoteView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.evernote.auth.EvernoteAuth;
import com.evernote.auth.EvernoteService;
import com.evernote.clients.ClientFactory;
import com.evernote.clients.NoteStoreClient;
import com.evernote.clients.UserStoreClient;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.notestore.SyncState;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;
import com.sun.javafx.collections.ObservableListWrapper;

import app.content.UiUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.layout.VBox;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.scribe.builder.api.EvernoteApi;

public class EvernoteManager {

	/**
	 * Evernote Service.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	public static final EvernoteService service = EvernoteService.PRODUCTION;

	/**
	 * Class von Evernote mit dem API.
	 */
	public static final Class apiClass = EvernoteApi.class;

	/**
	 * In-memory copy of all NoteBook rows, refilled by reloadNotebooks from the constructor and
	 * after each notebook sync; getNoteBookByPk searches only this list.
	 */
	@SuppressWarnings("SpellCheckingInspection")
    public ObservableList<NoteBook> notebooks = new ObservableListWrapper<NoteBook>(new ArrayList<>());
	private static EvernoteManager instance = new EvernoteManager();
	public EvernoteManager() {
		reloadNotebooks();
	}

	public static EvernoteManager getInstance()
	{
		return instance;
	}

	/**
	 * <p>Dieser Code holt sich den aktuellen Syncstatus von Evernote und führt ihn aus
     */
	@SneakyThrows
	@SuppressWarnings("deprecation")
	public final void syncNotes(final CalendarDataManager calendarData, final Account account, ResourceBundle resourceBundle) {

		// The account's url field holds the last synced update sequence number; a null or empty
		// value becomes 0, so the sync starts from the beginning, and a non-numeric value throws
		// NumberFormatException.
		int lastUpdate = Integer.parseInt(StringUtils.defaultIfEmpty(account.getUrl(), "0"));

        EvernoteAuth evernoteAuth = new EvernoteAuth(service, account.getOauth2accesstoken(new UiUtils<>()));
		ClientFactory factory = new ClientFactory(evernoteAuth);

        NoteStoreClient noteStore = factory.createNoteStoreClient();

        // Filter definieren
		SyncChunkFilter filter = new SyncChunkFilter();

		// Notiz-Attribute
		filter.setIncludeNoteAttributes(true);

		// Expunged guids are requested only when something was synced before; on a first run with
		// lastUpdate 0 there are no local rows to remove.
		filter.setIncludeExpunged(lastUpdate > 0);
		filter.setIncludeNotes(true);



		// Result spec with title, attributes and notebook guid; only these setters configure it
		// here.
		NotesMetadataResultSpec spec = new NotesMetadataResultSpec();
		spec.setIncludeTitle(true);
		spec.setIncludeAttributes(true);
		spec.setIncludeNotebookGuid(true);

		final int[] notesSynced = new int[1];

		try{
		SyncState state;
		// Work happens only when the server has newer changes, e.g. stored 120 and server 125
		// syncs, while stored 125 and server 125 skips everything.
		if((state = noteStore.getSyncState()).getUpdateCount() > lastUpdate)
		{
			List<Notebook> notebooks = noteStore.listNotebooks();

			// Remote notebooks are reconciled first with this account's calendars and then with
			// its NoteBook rows, so that the maps built below can resolve each note's notebook
			// guid.
			ListSyncer.syncLists(notebooks, calendarData.getAccountCalendars(account), new EvernoteCalendarSync(this, account,
					calendarData));
			ListSyncer.syncLists(notebooks, Database.getInstance().selectWhereArgs(NoteBook.class, "fkAccount=?", account.getPk()), new EvernoteNoteBookSync(
					this, account));

			// Notebooks neu laden
			reloadNotebooks();

			// Calendars are reloaded before the guid map is built, so the map sees calendars that
			// the notebook sync has just created.
			calendarData.reloadCalendarList(false);

			// Map erzeugen mit den Calendars
			Map<String, Calendar> localCalendarMap = new HashMap<>();
			for (Calendar calendar : calendarData.getAccountCalendars(account))
			{
				// A calendar's idurl holds the notebook guid, the key later used with
				// note.getNotebookGuid().
				localCalendarMap.put(calendar.getIdurl(), calendar);
			}

			Map<String, NoteBook> localNoteBooks = new HashMap<>();
			for(NoteBook book : Database.getInstance().selectWhereArgs(NoteBook.class, "fkAccount=?", account.getPk()))
			{
				localNoteBooks.put(book.getIdentifier(), book);
			}

			// Einzelnen Chunk
			SyncChunk syncChunk;

		    // Fetches at most 50 entries with a USN above lastUpdate; later chunks continue from
		    // the previous chunk's high USN.
		    syncChunk = noteStore.getFilteredSyncChunk(lastUpdate, 50, filter);
			while (true) {
				// Syncen
				if (syncChunk.getNotes() != null) {
					for (Note note : syncChunk.getNotes()) {
						Calendar calendar = localCalendarMap.get(note.getNotebookGuid());
						NoteBook notebook = localNoteBooks.get(note.getNotebookGuid());

						notesSynced[0]++;

						// Ermittlung von Event und Notiz, die zu der Note bereits existieren.
						Event event = Database.getInstance().selectFirst(Event.class,
								"identifier=? AND fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=?)",
								Arrays.asList(note.getGuid(), account.getPk()));
						// Both lookups match the note guid but are limited by subquery to this
						// account's calendars and notebooks, so equal guids under other accounts
						// are left alone.
						com.prilelia.desktop.model.db.Note noteDb = Database.getInstance().selectFirst(com.prilelia.desktop.model.db.Note.class,
										"identifier=? AND fkNoteBook IN (SELECT pk FROM NoteBook WHERE fkAccount=?)",
										Arrays.asList(note.getGuid(), account.getPk()));


						// A note with a deletion time set (in the trash) loses its event and local
						// row, and continue skips the update below.
						if(note.isSetDeleted())
						{
							if(event != null)
								Database.getInstance().deleteEntity(event);

							if(noteDb != null)
								Database.getInstance().deleteEntity(noteDb);
							continue ;
						}
						// An event exists only while a reminder is set and not yet done, e.g.
						// reminder 5000 with done 0 keeps an event, and done 6000 deletes it.
						if(note.getAttributes() != null && note.getAttributes().getReminderTime() > 0 && note.getAttributes().getReminderDoneTime() == 0)
						{

							// New Entity for the Note?
							if(event == null) {
								event = new Event();
								event.setIdentifier(note.getGuid());
							}
							event.setFkCalendar(calendar.getPk());
							event.setTitle(note.getTitle());
							event.setStartTime(new Date(note.getAttributes().getReminderTime()));
							// Reminders have no duration, so the event starts and ends at the
							// reminder time and is not all-day.
							event.setEndTime(event.getStartTime());
							event.setAllday(false);
							Database.getInstance().save(event);
						}
						// Delete Evernote Event
						else {
							// Remove Event.
							if(event != null)
								Database.getInstance().deleteEntity(event);
						}

						// Save Evernote Note in the local database and create a new Entity
						if(noteDb == null) {
							noteDb = new com.prilelia.desktop.model.db.Note();
							noteDb.setIdentifier(note.getGuid());
						}
						// The notebook comes from the map of this account's NoteBook rows keyed by
						// guid, filled after the notebook sync.
						noteDb.setFkNoteBook(notebook.getPk());
						noteDb.setTitle(note.getTitle());
						noteDb.setUpdated(new Date(note.getUpdated()));

						// Setting the remind date but only if available
						if(note.getAttributes() != null)
						{
							// Reminder fields are copied only when attributes are present;
							// otherwise an existing row keeps its earlier values.
							noteDb.setReminderDoneTime(note.getAttributes().getReminderDoneTime());
							noteDb.setReminderTime(note.getAttributes().getReminderTime());
							noteDb.setReminderOrder(note.getAttributes().getReminderOrder());
						}

						// Save Evernote data note
						Database.getInstance().save(noteDb);
					}
				}

				// Endgültig gelöschte Notizen entfernen
				if (syncChunk.getExpungedNotes() != null) {
					// Each expunged guid is looked up the same account-scoped way as above, and
					// its event and note are deleted when found.
					for (String guid : syncChunk.getExpungedNotes()) {
						Event expungedEvent = Database.getInstance().selectFirst(Event.class,
								"identifier=? AND fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=?)",
								Arrays.asList(guid, account.getPk()));
						com.prilelia.desktop.model.db.Note expungedNote = Database.getInstance().selectFirst(com.prilelia.desktop.model.db.Note.class,
										"identifier=? AND fkNoteBook IN (SELECT pk FROM NoteBook WHERE fkAccount=?)",
										Arrays.asList(guid, account.getPk()));
						if(expungedEvent != null)
							Database.getInstance().deleteEntity(expungedEvent);
						if(expungedNote != null)
							Database.getInstance().deleteEntity(expungedNote);
					}
				}

				// After every chunk the high USN is written back and the account is passed to
				// addAccount, so the next call starts after the last chunk processed.
				account.setUrl(String.valueOf(syncChunk.getChunkHighUSN()));
				account.setOauth2LastColorSyncDate(new Date());
				AccountManager.getInstance(resourceBundle).addAccount(account);

				// A chunk with fewer than 50 notes ends the loop; the calendar refresh and
				// day-change notice are queued on the JavaFX application thread.
				if (syncChunk.getNotesSize() < 50) {
					// runInPlatform
					Platform.runLater(() -> {
						// Refresht die Kalenderdaten und invalidiert die notwendigen Daten
						calendarData.refresh();
						calendarData.notifyDaysChanged(new DayEntry[0]);
					});
					break;
				}

				if (lastUpdate < 0) {
					PropertyUtils.getBooleanPropertyOrDefault("syncnotification", false);
				}

				// Next sync chunk
				syncChunk = noteStore.getFilteredSyncChunk(syncChunk.getChunkHighUSN(), 50, filter);

			}

		}
		} catch(IllegalStateException e)
		{
			// An IllegalStateException from the sync steps is rethrown as MailSignInException.
			throw new MailSignInException();
		}

	}

	public void reloadNotebooks() {
		// The "1=1" condition selects NoteBook rows of every account, and setAll replaces the list
		// contents so listeners see one change.
		notebooks.setAll(Database.getInstance().selectWhere(NoteBook.class, "1=1", null));
	}

	/**
	 * Builds the web client link from the note's notebook guid, the note guid and the account's
	 * shard id.
	 */
	public static URI getNoteLink(Account account, com.prilelia.desktop.model.db.Note note)
	{
		NoteBook notebook = Database.getInstance().selectFirst(NoteBook.class, "pk=?", Collections.singletonList(note.getFkNoteBook()));
		return URI.create(service.getHost() + "/Home.action?login=true#b=" + notebook.getIdentifier() + "&n=" + note.getIdentifier() +
				"&s=" + account.getEvernoteShardId() + "&ses=4&sh=2&sds=5");
	}

	/**
	 * Erzeugt einen evernote:// Deeplink auf die Notiz.
	 */
	public static URI getNoteViewUri(Account account, com.prilelia.desktop.model.db.Note note)
	{
		return URI.create(new StringBuilder("evernote:///view/")
				.append(account.getEvernoteUserId())
				.append("/")
				.append(account.getEvernoteShardId())
				.append("/")
				.append(note.getIdentifier())
				.append("/")
				.append(note.getIdentifier())
				.append("/").toString());
	}

	/**
	 * Diese Funktion sucht zu einem Event die Notiz und gibt diese zurück.
	 */
	public static com.prilelia.desktop.model.db.Note findNoteForEvent(Event event)
	{
		// Matches on identifier only; events created by syncNotes carry the note guid as
		// identifier, which makes this link work.
		return Database.getInstance().selectFirst(com.prilelia.desktop.model.db.Note.class, "identifier=?",
				Collections.singletonList(event.getIdentifier()));
	}

	/**
	 * This code will be used to fetch a single Note.
	 */
	@Nullable
	@SneakyThrows
	public static NoteLinks getNoteData(final @NotNull com.prilelia.desktop.model.db.Note note, final @NotNull LayoutContext layoutConfig, final
										@NotNull NoteBook book)
	{
		// The assert runs only when assertions are enabled with -ea.
		assert note.getFkNoteBook() == book.getPk();
		// The account is the first Evernote account whose pk equals the notebook's fkAccount.
		Optional<Account> evernoteAccount = AccountManager.getInstance(layoutConfig.bundle).accounts.stream().filter(account -> {
			if(account.getAccountType() == AccountType.EVERNOTE && account.pk == book.getFkAccount())
				return true;
			return false;
		}).findFirst();

		if(evernoteAccount.isPresent())
		{

			final  Account account = evernoteAccount.get();
			EvernoteAuth evernoteAuth = new EvernoteAuth(service, account.getOauth2accesstoken(new UiUtils()));
			ClientFactory factory = new ClientFactory(evernoteAuth);

			// Client der den Kontakt mit dem Server aufnimmt
			NoteStoreClient noteStore = factory.createNoteStoreClient();

			// Arguments request the note with content and resource data, without recognition or
			// alternate data.
			Note noteEvernote = noteStore.getNote(note.getIdentifier(), true, true, false, false);

			URI noteUri = getNoteLink(account, note);
			// Shard-and-user link built from the same account ids as the other two links.
			URI noteUrlJfx = URI.create(service.getHost() + "/shard/" + account.getEvernoteShardId() + "/nl/" + account.getEvernoteUserId() +
					"/" + note.getIdentifier());
			URI noteViewUrl = getNoteViewUri(account, note);

			return new NoteLinks(noteEvernote, noteUri, noteUrlJfx, noteViewUrl);
		}

		// Returns null when no Evernote account owns the notebook.
		return null;
	}


	/**
	 * Pushes the local title and content to the server version of the note; nothing happens
	 * without a matching Evernote account.
	 */
	@SneakyThrows
	public static void updateNote(final @NotNull com.prilelia.desktop.model.db.Note note, final @NotNull LayoutContext programSettings, final
									@NotNull NoteBook book) {
        assert note.getFkNoteBook() == book.getPk();
		Optional<Account> evernoteAccount = AccountManager.getInstance(programSettings.bundle).accounts.stream().filter(account -> {
			if(account.getAccountType() == AccountType.EVERNOTE && account.pk == book.getFkAccount())
				return true;
			return false;
		}).findFirst();

		if(evernoteAccount.isPresent()) {
			final Account account = evernoteAccount.get();
			EvernoteAuth evernoteAuth = new EvernoteAuth(service, account.getOauth2accesstoken(new UiUtils()));
			ClientFactory factory = new ClientFactory(evernoteAuth);

			// Client der den Kontakt mit dem Server aufnimmt
			NoteStoreClient noteStore = factory.createNoteStoreClient();

			// Content is fetched without resource data, and only title and content are replaced
			// before updateNote sends the note back.
			Note noteEvernote = noteStore.getNote(note.getIdentifier(), true, false, false, false);

			noteEvernote.setTitle(note.getTitle());
			noteEvernote.setContent(note.getContent());

			Note upNote = noteStore.updateNote(noteEvernote);

		}
	}

    /**
     * Synchronisiert die Benutzerdaten
     */
    @SneakyThrows
    public static void syncUserInfo( Account account, ResourceBundle resourceBundle)
    {
        // Reads the Evernote user and stores its username, name, user id and shard id in the
        // account, whose ids are later used by the link builders.
        EvernoteAuth evernoteAuth = new EvernoteAuth(service, account.getOauth2accesstoken(new UiUtils()));
        ClientFactory factory = new ClientFactory(evernoteAuth);
        UserStoreClient userStore = factory.createUserStoreClient();

        User user = userStore.getUser();
        account.setName(user.getUsername());
        account.setUsername(user.getName());
        account.setEvernoteUserId(user.getId());
        account.setEvernoteShardId(user.getShardId());
        AccountManager.getInstance(resourceBundle).addAccount(account);
    }

	private static String getNoteMarker(com.prilelia.desktop.model.db.Note note) {
		// Marker text is "[Evernote:" plus the guid plus "]".
		return new StringBuilder("[Evernote:").append(note.getIdentifier()).append("]").toString();
	}

	public static NoteBook getNoteBook(com.prilelia.desktop.model.db.Note note)
	{
		return Database.getInstance().findByPk(note.getFkNoteBook(), NoteBook.class);
	}

	public static ObservableList<com.prilelia.desktop.model.db.Note> getNotes(NoteBook notebook)
	{
		List<com.prilelia.desktop.model.db.Note> notes = Database.getInstance().selectWhereArgs(com.prilelia.desktop.model.db.Note.class,
				"fkNoteBook=?", notebook.getPk());
		return new ObservableListWrapper<com.prilelia.desktop.model.db.Note>(notes);
	}


	/**
	 * Searches the cached list from the last reloadNotebooks and returns null if no pk matches.
	 */
	public final NoteBook getNoteBookByPk(int pk) {

		Optional<NoteBook> noteBook = notebooks.stream().filter(n -> {
			if(n.getPk() == pk) return true;
			return false;
		} ).findAny();
		if(noteBook.isPresent())
			return noteBook.get();
		return null;
	}

	/**
	 * Fill View with Multiple Notes
	 */
	public final void addNoteViews(StringBuilder stringBuilder, final LayoutContext layoutContext, final VBox notesBox, boolean removable) {

        // Each tagged value is resolved in order: as a guid, then as an exact title, then as a
        // trimmed title, then as a substring in a LIKE search; a title hit may add several notes.
        String text = stringBuilder.toString();
        List<com.prilelia.desktop.model.db.Note> notes = new ArrayList<>();

		for (String title : EventDisplayHelper.extractTaggedValues("Evernote", text)) {
            com.prilelia.desktop.model.db.Note noteModel;
            List<com.prilelia.desktop.model.db.Note> titleNotes;
            if((noteModel = Database.getInstance().selectFirst(com.prilelia.desktop.model.db.Note.class, "identifier=?", Collections.singletonList(title))) != null)
            {
                notes.add(noteModel);
            }
            else if((titleNotes = Database.getInstance().selectWhere(com.prilelia.desktop.model.db.Note.class, "title=?", Collections.singletonList(title))).size() > 0)
            {
                notes.addAll(titleNotes);
            }
            else if((titleNotes = Database.getInstance().selectWhere(com.prilelia.desktop.model.db.Note.class, "title=?", Collections.singletonList(title.trim()))).size() > 0)
            {
                notes.addAll(titleNotes);
            }
            else
            {
            	// Find something in the Database
            	notes.addAll(Database.getInstance().selectWhere(com.prilelia.desktop.model.db.Note.class, "title LIKE ?", Collections.singletonList("%" + title
						.trim() + "%")));
			}
		}

		// Append Views and Marker
        for(com.prilelia.desktop.model.db.Note note : notes) {
			// A view is added for each resolved note, wrapped in a RemoveableRow when removable is
			// true.
			final EvernoteNoteView evernoteNoteView = new EvernoteNoteView(note, layoutContext);
			notesBox.getChildren().add(removable ? new RemoveableRow(evernoteNoteView) : evernoteNoteView);
            // Removes the first "title\n[Evernote:guid]" block, or else the bare marker, from the
            // builder; e.g. a note titled Plan with guid g1 removes "Plan\n[Evernote:g1]". A note
            // resolved twice removes two occurrences.
            String title = getNoteTitleWithMarker(note);
			int posTitle = stringBuilder.indexOf(title);
			if(posTitle < 0) {
				posTitle = stringBuilder.indexOf(title = getNoteMarker(note));
			}

            // Remove Marker
			if(posTitle >= 0)
			stringBuilder.delete(posTitle, posTitle + title.length());
        }

	}

	// Make Marker and Tag
	public static String getNoteTitleWithMarker(com.prilelia.desktop.model.db.Note note) {
		// Produces the block that addNoteViews searches for first: the title, a newline and the
		// marker.
		return note.getTitle() + "\n" + getNoteMarker(note);
	}

    // Dies baut die Notizen zusammen
    public final String buildNoteText(List<com.prilelia.desktop.model.db.Note> notes) {
        StringBuilder stringBuilder = new StringBuilder();

        for(com.prilelia.desktop.model.db.Note note : notes)
        {
            // A newline goes between blocks only, e.g. notes A(g1) and B(g2) give
            // "A\n[Evernote:g1]\nB\n[Evernote:g2]".
            if(stringBuilder.length() > 0)
                stringBuilder.append("\n");

            stringBuilder.append(getNoteTitleWithMarker(note));
        }

        return stringBuilder.toString();
    }
}
