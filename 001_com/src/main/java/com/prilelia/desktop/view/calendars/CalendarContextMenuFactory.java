/*
 * Builds the right-click menu for one or more selected calendars, deciding which actions appear
 * from the first calendar's type, access level and writability and from the optional folder field.
 * Each menu item carries its own handler. Most handlers act only on that first calendar, while
 * redownload and export loop over the whole list. Handlers that change data go through
 * layoutContext.database, and after a deletion they call refresh and then notifyDaysChanged with
 * an empty array.
 */
package com.prilelia.desktop.view.calendars;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.formatting.DayEntry;
import com.prilelia.desktop.controller.ICSImportController;
import com.prilelia.desktop.controller.UndoICSImportController;
import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.CalendarFolder;
import com.prilelia.desktop.network.GoogleCalendarSync;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.persistency.ICSTextUtils;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.IOException;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public final class CalendarContextMenuFactory {
  
  private LayoutContext layoutContext;
  
  private Window window;
  
  /**
   * Optional folder the selection belongs to. The remove-from-folder item is added only when this
   * is non-null at build time, and its handler reads the field again when clicked.
   */
  CalendarFolder folder;

  public CalendarContextMenuFactory (LayoutContext layoutContext, Window window) {
    this.layoutContext = layoutContext;
    this.window = window;
  }
  
  public final ContextMenu createContextMenu(List<Calendar> calendarList) {
    // The list must not be empty, or get(0) throws. Every visibility condition below is decided
    // from this first entry alone.
    var calendar = calendarList.get(0);
    var menu = new ContextMenu();
    var settingsItem = new MenuItem(layoutContext.bundle.getString("settings"));
    settingsItem.setOnAction(event -> {
      DialogUtils.showCalendarSettings(layoutContext, calendar);
    });
    menu.getItems().add(settingsItem);
    
    // Any non-local calendar type can be redownloaded, not only Google calendars.
    if (calendar.getCalendarType() != Calendar.CalendarType.LOCAL) {
      var redownloadItem = new MenuItem(layoutContext.bundle.getString("redownload"));
      redownloadItem.setOnAction(event -> {
        var alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setContentText(layoutContext.bundle.getString("reallydownloadcalendaragain"));
        final var redownloadButtonType = new ButtonType(layoutContext.bundle.getString("redownload"));
        alert.getButtonTypes().setAll(new ButtonType(layoutContext.bundle.getString("cancel")), redownloadButtonType);
        var result = alert.showAndWait();
        // The result is compared with the custom button instance, so closing the dialog or
        // choosing cancel does nothing.
        if (result.isPresent() && result.get() == redownloadButtonType) {
          // Every selected calendar is refreshed first, then a single manual sync runs for all of
          // them.
          for (var cal : calendarList) {
            layoutContext.database.refreshCalendar(cal);
          }
          layoutContext.actions.sync(true, SyncType.SYNC_MANUAL);
        }
      });
      menu.getItems().add(redownloadItem);
    }
    
    // Import is offered only for writable calendars, and the dialog opens with this calendar
    // preselected.
    if (calendar.isWritable()) {
      var importIcsItem = new MenuItem(layoutContext.bundle.getString("importics"));
      importIcsItem.setOnAction(event -> {
        DialogUtils.openDialog(layoutContext.bundle.getString("importics"),
          "/com/prilelia/desktop/controller/icsimport.fxml",
          layoutContext, (ICSImportController controller) -> {controller.selectCalendar(calendar);},
          true);
      });
      menu.getItems().add(importIcsItem);
    }
    
    var exportIcsItem = new MenuItem(layoutContext.bundle.getString("exportics"));
    exportIcsItem.setOnAction(event -> {
      // One save dialog opens per selected calendar, in list order. Cancelling a dialog skips just
      // that calendar, and a failed write is printed while the loop goes on.
      for (var exportCalendar : calendarList) {
        var fileChooser = new FileChooser();
        fileChooser.setTitle(layoutContext.bundle.getString("exportics"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(layoutContext.bundle.getString("icsfile") + " (*.ics)", "*.ics"));
        var file = fileChooser.showSaveDialog(window);
        if (file != null) {
          try {
            ICSTextUtils.exportToFile(file, exportCalendar, layoutContext.database, new ConvertTranslations());
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    });
    menu.getItems().add(exportIcsItem);
    
    // Only Google calendars with READ or FREEBUSY access can be unsubscribed here.
    if (calendar.getCalendarType() == Calendar.CalendarType.GOOGLE && (
        calendar.getAccesslevel() == Calendar.Accesslevel.READ || calendar.getAccesslevel() == Calendar.Accesslevel.FREEBUSY
      )) 
    {
      menu.getItems().add(new SeparatorMenuItem());
      var unsubscribeItem = new MenuItem(layoutContext.bundle.getString("unsubscribe"));
      unsubscribeItem.setOnAction(event -> {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setContentText(ContactTextUtils.formatMessage(layoutContext.bundle.getString("reallyunsubscribecalendar"), new Object[]{calendar.getDisplayTitle()}));
        var result = alert.showAndWait();
        // This confirmation keeps the default buttons, so only OK proceeds.
        if (result.isPresent() && result.get() == ButtonType.OK) {
          try {
            GoogleCalendarSync googleCalendarSync = new GoogleCalendarSync(layoutContext.database, new ConvertTranslations(), layoutContext.bundle);
            // The remote unsubscribe runs before the local delete, so an IOException keeps the
            // calendar in the database and shows an error dialog instead.
            googleCalendarSync.unsubscribeCalendar(calendar);
            layoutContext.database.deleteCalendar(calendar);
            layoutContext.database.refresh();
            layoutContext.database.notifyDaysChanged(new DayEntry[0]);
          } catch (IOException e) {
            e.printStackTrace();
            DialogUtils.showError("Unsubscribe", e);
          }

        }
      });
      menu.getItems().add(unsubscribeItem);
    }
    
    // For local calendars, deletion only makes database calls.
    if (calendar.getCalendarType() == Calendar.CalendarType.LOCAL) {
      menu.getItems().add(new SeparatorMenuItem());
      var deleteItem = new MenuItem(layoutContext.bundle.getString("delete"));
      deleteItem.setOnAction(event -> {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setContentText("Really delete calendar " + calendar.getDisplayTitle() + "?");
        var result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
          layoutContext.database.deleteCalendar(calendar);
          layoutContext.database.refresh();
          layoutContext.database.notifyDaysChanged(new DayEntry[0]);
        }
      });
      menu.getItems().add(deleteItem);
    }
    
    if (folder != null) {
      menu.getItems().add(new SeparatorMenuItem());
      var removeFromFolderItem = new MenuItem(layoutContext.bundle.getString("removefromfolder"));
      removeFromFolderItem.setOnAction(new EventHandler<ActionEvent> (){

        @Override
        public void handle(ActionEvent event) {
          // The folder is read from the field at click time, and the changed folder is written
          // back through addFolder.
          folder.removeCalendar(calendar);
          layoutContext.database.addFolder(folder);
        }} );
      menu.getItems().add(removeFromFolderItem);
    }
    
    menu.getItems().add(new SeparatorMenuItem());

    // Undo of an ICS import follows the same writability rule as import.
    if (calendar.isWritable()) {
      var undoICSImportItem = new MenuItem(layoutContext.bundle.getString("undoimportics"));
      undoICSImportItem.setOnAction(event -> {
        DialogUtils.openDialog(layoutContext.bundle.getString("undoimportics"),
          "/com/prilelia/desktop/controller/undoicsimport.fxml",
          layoutContext, (UndoICSImportController controller) -> {controller.selectCalendar(calendar);},
          true);
      });
      menu.getItems().add(undoICSImportItem);
      menu.getItems().add(new SeparatorMenuItem());
    }
    
    // Cancel item at the end
    menu.getItems().add(new MenuItem(layoutContext.bundle.getString("cancel")));
    
    // The menu ends with a separator and a cancel item with no handler, so choosing it only closes
    // the menu.
    return menu;
  }
}
