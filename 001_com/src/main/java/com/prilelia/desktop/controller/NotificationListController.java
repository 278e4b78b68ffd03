/*
 * Shows the pending reminders in a window and rebuilds the list whenever the notifications manager
 * reports a change. The controller is created through FXML, so initialize must run before
 * setItemsToDisplay, which uses entryContainer. The actions manager and program settings should be
 * set before views are built, because each NotificationView receives them. Dismiss-all deletes the
 * saved notifications and fires a change; snooze-all hands the items to the snooze dialog and
 * closes the window.
 */
package com.prilelia.desktop.controller;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.ValueListener;
import com.prilelia.desktop.model.NotificationItem;
import com.prilelia.desktop.model.NotificationsManager;
import com.prilelia.desktop.model.NotificationsManager.ChangeType;
import com.prilelia.desktop.model.db.SavedNotification;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.view.NotificationView;
import com.prilelia.desktop.view.SnoozeController;
import com.prilelia.desktop.view.custom.OptionPanelBuilder;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/**
 * Diese Klasse zeigt eine Liste mit allen anstehenden Notifications an.
 */
public class NotificationListController implements ValueListener<ChangeType>, Initializable {

	public VBox vBoxEntries;

	public AnchorPane anchorPane;

	public Label labelNoActiveReminders;

	private CalendarDataManager calendarData;
	
	private List<NotificationItem> notesToDisplay;

	private OptionPanelBuilder entryContainer;

	private CalendarActionsManager actionsManager;
	
	private LayoutContext programSettings;
	
	private boolean showIfEmpty;
	
	private ResourceBundle resourceBundle;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		resourceBundle = resources;
		entryContainer = new OptionPanelBuilder(vBoxEntries);
	}

	public void setCalendarData(CalendarDataManager calendarData) {
		this.calendarData = calendarData;
		// Registers this controller, so every change fired by the notifications manager reloads
		// the list through changed.
		this.calendarData.notificationsManager.changeNotifier.addListener(this);
	}
	
	public void setItemsToDisplay(final List<NotificationItem> notes)
	{
		// Views are constructed on the calling thread, but they are built and inserted only inside
		// the runLater block.
		List<NotificationView> views = new ArrayList<>(notes.size());
		for (NotificationItem note : notes)
		{
			views.add(new NotificationView(note, calendarData, actionsManager, resourceBundle,
					true, true, programSettings));
		}
		
		Platform.runLater(()-> {
			this.notesToDisplay = notes;
			// Erstmal alle vorhandenen Views entfernen.
			
			entryContainer.clear();

			// With an empty list the label is shown; unless showIfEmpty is set, the window is
			// closed in a later runLater and no entries are added.
			if(notesToDisplay.size() == 0) {
				labelNoActiveReminders.setVisible(true);
				if(!showIfEmpty) {
					
					Platform.runLater(() -> {
						closeWindow();
					});

					return;
				}
			}else{
				labelNoActiveReminders.setVisible(false);
				for (NotificationView view : views)
				{
					view.buildView();
					// Inserting at index 0 puts each later item above the earlier ones, so the
					// list shows the items in reverse order.
					entryContainer.addNodeAt(view, null, 0);
				}
			}

		});
		
		
	}
	
	public void onDismissAll(ActionEvent actionEvent)
	{
		NotificationsManager manager = calendarData.notificationsManager;
		new ConvertTranslations();
		for (NotificationItem note : notesToDisplay)
		{
			// Deletes the saved notifications of every item shown; the DISMISS event then triggers
			// changed, which reloads the list.
			Database.getInstance().deleteWhereArgs("eventPk=?", SavedNotification.class, new String[]{note.intentPk});
		}
		manager.changeNotifier.fireChanged(new ChangeType[]{ChangeType.DISMISS});
		manager.getNotifications().size();

		closeWindow();

	}
	
	public void onSnoozeAll(ActionEvent actionEvent)
	{
		// closeWindow is passed as the callback for the snooze dialog, so the list closes after
		// snoozing.
		SnoozeController.show(notesToDisplay,calendarData,actionsManager, resourceBundle,vBoxEntries.getScene().getWindow(), this::closeWindow, programSettings);
	}
	
	private void closeWindow()
	{
		Scene scene = vBoxEntries.getScene();
		if(scene != null)
			scene.getWindow().hide();
		// After a close, showIfEmpty is false, so later empty lists close the window instead of
		// showing the label.
		showIfEmpty = false;
		actionsManager.toggleSidebar();
	}

	public void setCalendarActionsManager(CalendarActionsManager actionsManager) {
		this.actionsManager = actionsManager;
	}

	public void setProgramSettings(LayoutContext programSettings) {
		this.programSettings = programSettings;
	}

	@Override
	public void changed(ChangeType[] changes) {
		setItemsToDisplay(calendarData.notificationsManager.getNotifications());
	}

	public void setShowIfEmpty(boolean showIfEmpty) {
		this.showIfEmpty = showIfEmpty;
	}
}
