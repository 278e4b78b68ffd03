/*
 * One attendee row of MultiContactSelectionControl, made of a remove button, a text field with
 * suggestions, an optional required/optional combo, a contact picker and a button that searches
 * and shows matching contacts. The row reads and changes the parent's shared state
 * (attendeesTextFields, layout, emptyRow and hasEntriesProperty) so the entry list and the layout
 * children stay in step. Typing into the last row appends a fresh empty row, and leaving a blank
 * row that is not last removes it. The row's position is never stored; indexOfTextField looks it
 * up each time.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.ContactDragPreview;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.ProgressButton;
import com.prilelia.desktop.view.SuggestionBinding;
import com.prilelia.desktop.view.SuggestionBindingImpl;
import com.prilelia.desktop.view.contacts.ContactDetails;
import com.prilelia.desktop.view.contacts.ContactDetailsView;
import com.prilelia.desktop.view.contacts.SearchGALController;
import com.prilelia.desktop.view.edit.MultiContactSelectionControl.RequiredType;
import com.sun.javafx.collections.ObservableListWrapper;

import io.reactivex.Single;
import io.reactivex.functions.BiConsumer;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.apache.commons.lang.StringUtils;
import org.controlsfx.control.PopOver;

public final class ContactInputRow extends HBox {

    /**
     * Owner whose entry list, layout and flags this row edits directly.
     */
    final MultiContactSelectionControl parent;
    /**
     * Assigned near the end of the constructor. The text listener that shows it only runs on later
     * edits.
     */
    private ProgressButton progressButton = null;
    final TextField textField;
    /**
     * Always created and given a selection, so the row's entry can observe it. It is only added to
     * the row and wired up when parent.requiredProperty is non-null.
     */
    final ComboBox<MultiContactSelectionControl.RequiredType> typeCombo;

    /**
     * Whether to show type combo.
     */
    private SimpleBooleanProperty showTypeCombo = new SimpleBooleanProperty(false);

    /**
     * Previous text on row.
     */
    private String previousText = "";

    /**
     * Text on row.
     */
    private String currentText = "";

    /**
     * The showTypeCombo argument also sets whether the view button starts out visible.
     */
    public ContactInputRow(MultiContactSelectionControl parent, String text, boolean showTypeCombo, MultiContactSelectionControl.RequiredType requiredType) {
        super(5.0);

        this.parent = parent;

        setAlignment(Pos.CENTER_LEFT);
        Node minusButton = Utils.minusButton(event -> removeSelf());
        getChildren().add(minusButton);

        this.textField = new TextField(text);
        textField.setPromptText(parent.programSettings.bundle.getString("enterdropcontact"));

        ContactInputRow row = this;

        // Suggestions come from parent.contactSource and are rendered with parent.stringConverter.
        SuggestionBinding binding = new SuggestionBindingImpl<>(textField, parent.contactSource, parent.stringConverter);
        binding.setPrefWidth(500.0);
        binding.setOnAutoCompleted(event -> {
            // Identity check: the parent's special initialValue completion opens the GAL search
            // instead of selecting a contact. The search is seeded with previousText because
            // currentText already holds the completion's text. It runs at once only for three or
            // more non-blank characters, so "ab" fills the box but waits for the user.
            if (event.completion == parent.initialValue) {
                    DialogUtils.openDialog(parent.programSettings.bundle.getString("searchexchangegal"), "/com/prilelia/desktop/controller/searchgal.fxml", parent.programSettings,
                            (SearchGALController controller) -> {
                                // The GAL pick is loaded through contactMatcher, and
                                // GalContactCallback writes the result into this row.
                                controller.contactSelectedListener = t -> parent.contactMatcher.loadItem(t, new GalContactCallback(row));
                                controller.textFieldSearch.setText(previousText);
                                if (previousText.trim().length() >= 3) {
                                    Platform.runLater(() -> controller.onSearch(null));
                                }
                            }, true);
                // Deferred so the clear happens after the completion has written its own text.
                Platform.runLater(() -> textField.setText(""));
            }
            else {
                selectContact(event.completion);
            }
        });
        textField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            // Keeps the text from before this change for the GAL dialog to use.
            previousText = currentText;
            currentText = textField.getText();

            // typing into the last row appends a new empty row below it
            if (MultiContactSelectionControl.indexOfTextField(parent, textField) == parent.attendeesTextFields.size() - 1) {
                // Blank text in the last row appends nothing. Once the row has text, it shows its
                // view button and combo.
                if (!StringUtils.isBlank(newValue)) {
                    DialogUtils.setNodeVisible(progressButton, true);

                    this.showTypeCombo.set(true);

                    // The new row is registered in attendeesTextFields before its node is inserted
                    // just below the current emptyRow. It then becomes the new trailing emptyRow.
                    ContactInputRow new_row = parent.createRow("", false, RequiredType.REQUIRED);
                    parent.attendeesTextFields.add(new AttendeeEntry<>(new_row.textField, new_row.typeCombo.getSelectionModel().selectedItemProperty()));
                    int ind = parent.layout.container.getChildren().indexOf(parent.emptyRow);
                    parent.layout.addNodeAt(new_row, ind + 1, 0);
                    parent.emptyRow = new_row;
                    parent.hasEntriesProperty.set(true);
                }
            }
        });
        // Enter moves focus to the next row's field. On the last row it does nothing.
        textField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                int index = MultiContactSelectionControl.indexOfTextField(parent, textField);
                if (index < parent.attendeesTextFields.size() - 1) {
                    ((AttendeeEntry) parent.attendeesTextFields.get(index + 1)).textField.requestFocus();
                }
            }
        });
        textField.focusedProperty().addListener((observableValue, oldValue, newValue) -> {
            // A blank row that loses focus is removed unless it is the trailing empty row, so that
            // input row survives.
            if (!newValue && StringUtils.isBlank(textField.getText()) && MultiContactSelectionControl.indexOfTextField(parent, textField) != parent.attendeesTextFields.size() - 1) {
                removeSelf();
            }
        });
        textField.setOnDragOver(event -> {
            // Accepting every transfer mode lets drops land on the field.
            event.acceptTransferModes(TransferMode.ANY);
            event.consume();
        });
        textField.setOnDragDropped(event -> {
            // Only ContactDragPreview drops are handled. Each contact goes through the parent's
            // addContact rather than into this row. The event is consumed either way.
            if (DragDropContainer.preview instanceof ContactDragPreview) {
                ContactDragPreview preview = (ContactDragPreview) DragDropContainer.preview;
                for (ContactDetails details : preview.contacts) {
                    MultiContactSelectionControl.addContact(parent, details);
                }
            }
            event.consume();
        });
        // The style class gives hover feedback while a drag is over the field.
        textField.setOnDragEntered(event -> textField.getStyleClass().add("drag-over"));
        textField.setOnDragExited(event -> textField.getStyleClass().remove("drag-over"));
        getChildren().add(textField);
        setHgrow(textField, Priority.ALWAYS);

        typeCombo = new ComboBox<>();
        if (parent.requiredProperty != null) {
            this.showTypeCombo.set(showTypeCombo);
            typeCombo.setConverter(new RequiredTypeConverter(this, parent));
            typeCombo.setItems(new ObservableListWrapper<>(DialogUtils.listOf(RequiredType.REQUIRED, RequiredType.OPTIONAL)));
            // Visible and managed are bound together, so a hidden combo also takes no layout
            // space. It shows only when both the parent's required flag and this row's flag are
            // true.
            typeCombo.visibleProperty().bind(Bindings.and(parent.requiredProperty, this.showTypeCombo));
            typeCombo.managedProperty().bind(Bindings.and(parent.requiredProperty, this.showTypeCombo));
            typeCombo.setCellFactory(new RequiredTypeCellFactory(this, parent));
            getChildren().add(typeCombo);
        }

        // A null requiredType defaults to REQUIRED.
        typeCombo.getSelectionModel().select(requiredType == null ? RequiredType.REQUIRED : requiredType);

        // The text is set before selectContact. On the last row that text change also appends a
        // new empty row.
        new ContactPickerButton(textField, parent.programSettings, contact -> {
            Object object = parent.contactMatcher.toItem(new ContactDetails(contact));
            textField.setText(parent.stringConverter.toString(object));
            selectContact(object);
        });

        this.progressButton = new ProgressButton(parent.programSettings.bundle.getString("viewit"));
        progressButton.getButton().setOnMouseClicked(mouseEvent -> {
            // Clicks are ignored while a search is still running.
            if (!progressButton.isShowingProgress()) {
                progressButton.showProgress(true);

                // The search runs on an IO thread and its result is handled on the FX thread.
                // Progress stops on success and on error, and an error is otherwise ignored. An
                // empty result still opens an empty popover and also shows an error alert.
                Single.<List<ContactDetails>>fromCallable(() -> parent.contactMatcher.searchContacts(textField.getText()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(JavaFxScheduler.platform())
                    .subscribe((BiConsumer<List<ContactDetails>, Throwable>) (data, throwable) -> {
                    progressButton.showProgress(false);
                    if (throwable == null) {
                            PopOver popOver = DialogUtils.createPopOver();
                            HBox container = new HBox();
                            for (ContactDetails details : data) {
                                ContactDetailsView view = new ContactDetailsView(details, parent.programSettings);
                                view.setMaxHeight(600);
                                container.getChildren().add(view);
                            }
                            container.setMaxHeight(600);
                            popOver.setContentNode(container);
                            popOver.show(parent);
                            if (data.size() == 0) {
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setContentText(parent.programSettings.bundle.getString("nocontactfound"));
                            alert.show();
                        }
                    }
                });
            }
        });
        getChildren().add(progressButton);

        DialogUtils.setNodeVisible(progressButton, showTypeCombo);

        // The minus button is hidden on the last row. It is recomputed on every list change,
        // because adding or removing rows shifts this row's index.
        minusButton.setVisible(MultiContactSelectionControl.indexOfTextField(parent, textField) != parent.attendeesTextFields.size() - 1);
        parent.attendeesTextFields.addListener((ListChangeListener<AttendeeEntry<Object, Object>>) change -> minusButton.setVisible(MultiContactSelectionControl.indexOfTextField(parent, textField) != parent.attendeesTextFields.size() - 1));
    }

    /**
     * Removes the entry by its current index, then the node. hasEntries stays true only with more
     * than one entry, since the trailing empty row counts as one.
     */
    private void removeSelf() {
        parent.attendeesTextFields.remove(MultiContactSelectionControl.indexOfTextField(parent, textField));
        parent.layout.removeNode(this);
        parent.hasEntriesProperty.set(parent.attendeesTextFields.size() > 1);
    }

    /**
     * Stores the item in this row's AttendeeEntry.second, found by index. Then it notifies
     * parent.stringFactory when that is set.
     */
    protected final void selectContact(Object object) {
        ((AttendeeEntry) parent.attendeesTextFields.get(MultiContactSelectionControl.indexOfTextField(parent, textField))).second = object;
        if (parent.stringFactory != null) {
            parent.stringFactory.contactSelected(object);
        }
    }

}
