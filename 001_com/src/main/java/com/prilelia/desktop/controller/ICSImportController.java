/*
 * Lets the user import iCalendar events into a writable calendar, from either a chosen .ics file
 * or text typed into an editor dialog. setProgramSettings must run before the dialog is used. It
 * fills the calendar combo box, selects the default edit calendar and wires listeners that keep
 * the import button enabled only while a calendar and a source are present. onImport parses on a
 * background thread behind a progress dialog. It then refreshes the database and views, and closes
 * the window on the FX thread.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.ICSTextEditorController;
import com.prilelia.desktop.foundation.ProgressDialog;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Calendar.CalendarType;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.icsimport.ICSEventParser;
import com.prilelia.desktop.persistency.icsimport.StringIcsImport;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.sun.javafx.collections.ObservableListWrapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.util.Callback;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ICSImportController implements ProgramSettingsAware2, Initializable {
	public Label labelFile;
	public ComboBox<Calendar> comboBoxCalendar;
	public CheckBox checkAddDefaultReminders;
	public Button buttonImport;
	private LayoutContext programSettings;
	private String icsText;

	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		// The reminder checkbox is two-way bound to a boolean preference keyed importicsadddefrem
		// with default false.
		ICSImportController.this.checkAddDefaultReminders.selectedProperty().bindBidirectional(PropertyUtils.booleanPreference("importicsadddefrem", false, false));
	}
	
	/**
	 * Cancel.
	 * @param event Event.
	 */
	public void onCancel(final ActionEvent event) {
		this.comboBoxCalendar.getScene().getWindow().hide();
	}

	/**
	 * Import.
	 * @param event Event.
	 */
	public void onImport(final ActionEvent event) {
		final ProgressDialog progressDialog = ProgressDialog.show(this.comboBoxCalendar.getScene().getWindow());
		
		(new Thread(() -> {
			try {
				final Calendar calendar = this.comboBoxCalendar.getSelectionModel().getSelectedItem();
				// A one-element array gives the progress listener a mutable counter it can update
				// from inside the parse.
				final int[] count = new int[1];
				// Any calendar type other than LOCAL sets this flag, and both importer variants
				// receive it.
				final boolean selectedCalendarGoodleOrExchangeCalendar = calendar.getCalendarType() != CalendarType.LOCAL;
				final ICSEventParser importer;
				// Entered text takes precedence: when icsText is not blank, the file path in the
				// label is ignored. The reminder checkbox value is passed only to the file
				// importer.
				if (!StringUtils.isBlank(ICSImportController.this.icsText)) {
					importer = new StringIcsImport(ICSImportController.this.icsText, calendar, ICSImportController.this.programSettings.database,
							new com.prilelia.desktop.foundation.TranslationConverter(), selectedCalendarGoodleOrExchangeCalendar);
				} else {
					importer = new ICSEventParser(ICSImportController.this.labelFile.getText(), calendar, ICSImportController.this.programSettings.database,
							new com.prilelia.desktop.foundation.TranslationConverter(), selectedCalendarGoodleOrExchangeCalendar, this.checkAddDefaultReminders.isSelected());
				}
				importer.parse(new ICSImportProgressListener(ICSImportController.this, count, progressDialog));

				// The database refresh and the view update run on this background thread; only the
				// window close, progress dismissal and day-change notification are posted to the
				// FX thread.
				this.programSettings.database.refresh();
				this.programSettings.actions.updateViews();

				Platform.runLater(() -> {
					ICSImportController.this.comboBoxCalendar.getScene().getWindow().hide();
					progressDialog.dismiss();
					ICSImportController.this.programSettings.database.notifyDaysChanged();
				});
			} catch (IOException e) {
				e.printStackTrace();
				Platform.runLater(() -> {
					progressDialog.dismiss();
					DialogUtils.showError(e);
				});
			}
		})).start();
	}

	@NotNull
	public LayoutContext getProgramSettings() {
		return this.programSettings;
	}

	@Override
	public void setProgramSettings(final LayoutContext programSettings) {
		this.programSettings = programSettings;
		
		// Only writable calendars are offered as import targets.
		final List<Calendar> calendars = programSettings.database.getCalendars().stream().filter(Calendar::isWritable).collect(Collectors.toList());
		this.comboBoxCalendar.setItems(new ObservableListWrapper<>(calendars));
		final Callback<ListView<Calendar>, ListCell<Calendar>> calendarListCellCallback = Utils.calendarCellFactory();
		this.comboBoxCalendar.setCellFactory(calendarListCellCallback);
		// The button cell comes from the same factory, so the closed combo box renders the
		// selected calendar the same way as the list entries.
		this.comboBoxCalendar.setButtonCell(calendarListCellCallback.call(null));
		this.comboBoxCalendar.getSelectionModel().select(programSettings.database.getDefaultEditCalendar());
		// A change of either the selected calendar or the file path re-evaluates whether import is
		// allowed.
		this.comboBoxCalendar.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> ICSImportController.this.updateImportButton());
		this.labelFile.textProperty().addListener((observable, oldValue, newValue) -> ICSImportController.this.updateImportButton());
		this.updateImportButton();
	}
	
	/**
	 * Set the calendar to be selected in the combo box.
	 * @param calendar Calendar.
	 */
	public void selectCalendar(final Calendar calendar) {
		this.comboBoxCalendar.getSelectionModel().select(calendar);
	}
	
	private void updateImportButton() {
		boolean disable = this.comboBoxCalendar.getSelectionModel().getSelectedItem() == null;
		// Import stays disabled with no calendar selected, or when both the file path and the
		// entered text are blank. For example, a selected calendar, an empty path and some entered
		// text leaves it enabled.
		if (StringUtils.isBlank(this.labelFile.getText()) && StringUtils.isBlank(icsText)) {
			disable = true;
		}
		this.buttonImport.setDisable(disable);
	}

	/**
	 * Select the file to import.
	 * @param event Event.
	 */
	public void onSelectFile(final ActionEvent event) {
		final FileChooser chooser = new FileChooser();
		chooser.setTitle(this.programSettings.bundle.getString("icsfile"));
		chooser.getExtensionFilters().add(new ExtensionFilter(this.programSettings.bundle.getString("icsfile") + " (*.ics)", "*.ics"));
		final File file = chooser.showOpenDialog(this.comboBoxCalendar.getScene().getWindow());
		// A cancelled chooser returns null, which keeps the previous path unchanged.
		if (file != null) {
			this.labelFile.setText(file.getAbsolutePath());
			updateImportButton();
		}
	}

	/**
	 * Enter text.
	 */
	public void onEnterText() {
		// The editor opens pre-filled with the current text. Its close listener stores the edited
		// text back into icsText and re-evaluates the import button.
		DialogUtils.openDialog("ICS Text", "/com/prilelia/desktop/controller/icstexteditor.fxml", this.getProgramSettings(), obs -> {
			final ICSTextEditorController icsTextEditorController = (ICSTextEditorController) obs;
			icsTextEditorController.textArea.setText(icsText);
			icsTextEditorController.closeListener = s -> {
				ICSImportController.this.icsText = s;
				ICSImportController.this.updateImportButton();
			};
		}, true);
	}
}
