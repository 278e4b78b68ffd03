package com.prilelia.desktop.view.custom;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.PersistentBooleanProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;

import org.apache.commons.lang.StringUtils;

/**
 * Adds help functions for the options panel.
 */
public final class OptionPanelBuilder {

    // container for all options items
    public VBox container;

    // margin to be added to the nodes
    public int leftInset;
    /**
     * Both insets are read only when a node is added, so changing them affects only nodes added
     * afterwards.
     */
    public int rightInset;

    /**
     * Constructor.
     * @param container the container for all options items.
     */
    public OptionPanelBuilder(VBox container) {
        this.container = container;
    }

    // adds an option item to the container
    public final void addNode(Node node) {
        addNodeAt(node, null, 0);
    }

    // Adds an option item to the container, with optional index and margin.
    public final void addNodeAt(Node node, Integer index, int topMargin) {
        if (node == null) {
            return;
        }

        // The node's existing margin is kept and the insets are added to it, so adding the same
        // node again stacks leftInset and rightInset a second time.
        Insets insets = VBox.getMargin(node);
        if (insets == null) {
            insets = Insets.EMPTY;
        }
        VBox.setMargin(node,
                new Insets(insets.getTop() + topMargin,
                        insets.getRight() + rightInset,
                        insets.getBottom(),
                        insets.getLeft() + leftInset));

        // A non-null index must lie between 0 and the child count, or the list throws
        // IndexOutOfBoundsException; null appends at the end.
        if (index != null) {
            container.getChildren().add(index, node);
        } else {
            container.getChildren().add(node);
        }
    }

    // adds an option node before a given node, as indexed by the container
    public final void addNodeBefore(Node node, Node before) {
        // If before is not a child, indexOf gives -1 and the insert throws
        // IndexOutOfBoundsException; otherwise the new node takes before's slot and pushes it
        // down.
        Integer index = container.getChildren().indexOf(before);
        addNodeAt(node, index, 0);
    }

    // adds a node with a top margin
    public final void addRegionWithTopMargin(Region node, int topMargin) {
        addNode(node);
        // This runs after addNode, so it replaces the whole margin and drops the leftInset and
        // rightInset that addNode just applied.
        VBox.setMargin(node, new Insets(topMargin, 0.0, 0.0, 0.0));
    }

    // removes an option node
    public final void removeNode(Node node) {
        container.getChildren().remove(node);
    }

    // adds a section header
    public final void addSectionHeader(final String title) {
        Label label = addLabel(title);
        label.getStyleClass().add("sectionheader");
        // The header is always followed by a divider, so a later ensureDivider adds nothing.
        addDivider();
    }

    // adds a bold label
    public final Label addBoldLabel(final String title) {
        Label ret = addLabel(title);
        ret.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));
        return ret;
    }

    // adds a standard label
    public final Label addLabel(final String title) {
        Label label = new Label(title);
        // Only labels after the first child get the 16 px top gap, so the panel's first label sits
        // flush at the top.
        if (container.getChildren().size() > 0) {
            label.setPadding(new Insets(16.0, 0,0,0));
        }
        addNode(label);
        return label;
    }

    // adds a plain label without a margin
    public final Label addPlainLabel(final String title) {
        Label label = new Label(title);
        addNode(label);
        return label;
    }

    // adds a link row, if the value is not blank
    public final void addOptionalLinkRow(final String title, final String value, Integer maxWidth, final EventHandler<MouseEvent> url) {
        if (!StringUtils.isBlank(value)) {
            addKeyValueRow(title, value, url, null, false, maxWidth, false);
        }
    }

    // adds a text row
    public final void addTextRow(final String title, final String value) {
        addKeyValueRow(title, value, null, null, false, null, false);
    }

    // adds a clickable row
    public final void addLinkRow(final String title, final String value, boolean completed, Integer maxWidth, final EventHandler<MouseEvent> url) {
        addKeyValueRow(title, value, url, null, completed, maxWidth, false);
    }

    // adds a row that is clickable
    public final void addClickableRow(final String title, final String value, final EventHandler<MouseEvent> listener) {
        addKeyValueRow(title, value, listener, null, false, null, false);
    }

    // add a row, given by a title label (optionally bold) and a value label
    public final HBox addKeyValueRow(final String title, final String value, final EventHandler<MouseEvent> listener, Paint color, boolean addStar, Integer maxWidth, boolean textSpace) {
        HBox hbox = new HBox(5.0);

        Label titleLabel = new Label(title);
        // The fixed minimum width keeps value labels lined up across rows whose titles differ in
        // length.
        titleLabel.setMinWidth(100.0);
        if (textSpace) {
            titleLabel.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));
        }
        hbox.getChildren().add(titleLabel);

        Label valueLabel = new Label(value);
        valueLabel.setWrapText(true);
        if (maxWidth != null) {
            valueLabel.setMaxWidth(maxWidth);
        }
        hbox.getChildren().add(valueLabel);

        if (addStar) {
            hbox.getChildren().add(EventDisplayHelper.createIcon("star.png", null));
        }

        // Only the value label takes the click and hand cursor; the title and star do not react.
        if (listener != null) {
            valueLabel.setCursor(Cursor.HAND);
            valueLabel.setOnMouseClicked(listener);
        }

        addNode(hbox);
        return hbox;
    }

    // clears the container
    public final void clear() {
        container.getChildren().clear();
    }

    // adds a line
    private void addDivider() {
        VBox line = new VBox();
        // ensureDivider looks for this style class to tell a divider from other children.
        line.getStyleClass().add("divider");
        Pane pane = new Pane();
        pane.setMinHeight(1.0);
        pane.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));
        line.getChildren().add(pane);
        addNode(line);
    }

    // adds an icon followed by a node in a row
    public final void addLabeledNode(final String iconUrl, final Node node) {
        HBox hbox = new HBox(5.0);
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.getChildren().add(EventDisplayHelper.createUnadjustedIcon(iconUrl));
        hbox.getChildren().add(node);
        addNode(hbox);
    }

    // adds an icon node in a hbox
    public final void addIconNode(final String iconUrl, final Node node) {
        HBox hbox = new HBox(5.0);
        hbox.setAlignment(Pos.CENTER_LEFT);
        if (!StringUtils.isBlank(iconUrl)) {
            hbox.getChildren().add(new javafx.scene.image.ImageView(iconUrl));
        }
        hbox.getChildren().add(node);
        addNode(hbox);
    }

    // adds a divider if the preceding is no divider
    public final void ensureDivider() {
        // An empty container also gets a divider.
        if (container.getChildren().size() == 0 || !container.getChildren().get(container.getChildren().size() - 1).getStyleClass().contains("divider")) {
            addDivider();
        }
    }

    // adds multiple nodes
    public final void addNodes(List<? extends Node> nodes) {
        for (Node node : nodes) {
            addNode(node);
        }
    }

    // adds a spacer
    public final void addSpacer(int height) {
        Pane spacer = new Pane();
        spacer.setMinHeight(height);
        addNode(spacer);
    }

    // adds a button
    public final Button addButton(final String title, final EventHandler<ActionEvent> listener) {
        Button button = new Button(title);
        button.setOnAction(listener);
        addNode(button);
        return button;
    }

    // adds a heading, with a divider
    public final void addHeading(final String title) {
        addBoldLabel(title);
        addDivider();
    }

    // adds a help row, with a bold label name
    public final void addShortcutRow(final String title, final KeyCodeCombination accelerator) {
        HBox hbox = new HBox(5.0);

        Label titleLabel = new Label(title);
        titleLabel.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));
        hbox.getChildren().add(titleLabel);

        hbox.getChildren().add(new Label(accelerator.getDisplayText()));

        if (container.getChildren().size() > 0) {
            hbox.setPadding(new Insets(16.0, 0,0,0));
        }

        addNode(hbox);
    }

    // adds a sound picker, and a play button
    public final void addSoundChooser(String reminderSound, ResourceBundle resourceBundle) {
        Label label = new Label();
        updateSoundLabel(label, resourceBundle, reminderSound);

        Button selectSound = new Button(resourceBundle.getString("choosesound"));
        // reminderSound is a property key, not a path; the chosen file's absolute path is stored
        // under it, and the label and play button both read it back.
        selectSound.setOnAction(actionEvent -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter(resourceBundle.getString("sound") + " (*.mp3, *.wav, *.aif, *.aiff)",
                            "*.mp3", "*.wav", "*.aif", "*.aiff"));
            // The container must already be in a scene with a window when the button is pressed.
            File file = fileChooser.showOpenDialog(container.getScene().getWindow());
            // A cancelled dialog returns null, and then nothing is stored and the label stays as
            // it was.
            if (file != null && file.exists()) {
                PropertyUtils.setProperty(reminderSound, file.getAbsolutePath());
                updateSoundLabel(label, resourceBundle, reminderSound);
            }
        });
        addNode(selectSound);
        addNode(label);

        Button playSound = new Button("", EventDisplayHelper.createUnadjustedIcon("ic_playbutton.png"));
        playSound.setOnAction(actionEvent -> {
            PropertyUtils.playSound(reminderSound);
        });
        addNode(playSound);
    }

    // updates the label text with the name of the sound file
    private static void updateSoundLabel(Label label, ResourceBundle resourceBundle, String reminderSound) {
        // While nothing is stored under the key, the "nofileselected" text is shown.
        label.setText(resourceBundle.getString("selectedfile") + ": " + PropertyUtils.getPropertyOrDefault(reminderSound, resourceBundle.getString("nofileselected")));
    }

    /**
     * Adds a sub item, if the checkbox is checked.
     */
    private static void addBoundSubItem(PersistentBooleanProperty observable, SubItemPreparer prepareListener, VBox vbox) {

        // add the item even if it is hidden
        VBox body = new VBox(5.0);
        body.setPadding(new Insets(0.0, 0.0, 0.0, 10.0));
        // Managed is bound along with visible, so a hidden body takes no layout space.
        body.managedProperty().bind(observable.getObservable());
        body.visibleProperty().bind(observable.getObservable());
        vbox.getChildren().add(body);
        // Sub items are built at once, even while hidden. The new builder starts with zero insets,
        // and the indent comes from the 10 px left padding.
        prepareListener.prepareSubItem(new OptionPanelBuilder(body));
    }

    /**
     * Adds a checkbox item with sub items.
     */
    public final CheckBox addCheckBoxWithSubItems(String title, PersistentBooleanProperty observable,
                                            SubItemPreparer prepareListener, SubItemPreparer prepareListenerOff) {
        CheckBox ret = Utils.checkBox(title, observable.getPropertyName(), observable.getPropertyDefault());

        VBox vbox = new VBox(5.0);
        vbox.getChildren().add(ret);

        // sub items
        if (prepareListener != null) {
            addBoundSubItem(observable, prepareListener, vbox);
        }
        // The off body is bound only after the on body, and setNegated is called only when an off
        // preparer is given.
        if (prepareListenerOff != null) {
            observable.setNegated(true);
            addBoundSubItem(observable, prepareListenerOff, vbox);
        }

        // add to the container
        addNode(vbox);

        return ret;
    }

    /**
     * Adds a group of radio buttons with sub items, storing the selected index in the given preference.
     */
    public final void addRadioGroup(String preference, int defaultValue, List<RadioOption> options) {
        final ToggleGroup group = new ToggleGroup();
        List<Node> buttonItems = new ArrayList<>();

        VBox vbox = new VBox(5.0);

        // The stored index is read once here; if it matches no option, no button starts selected.
        int selected = PropertyUtils.getIntegerProperty(preference, defaultValue);
        int counter = 0;
        for (RadioOption option : options) {
            final RadioButton button = new RadioButton(option.label);
            button.setToggleGroup(group);
            // The lambda needs an effectively final copy of the loop counter.
            final int index = counter;
            // The selection is set before the listener is attached, so building the group writes
            // nothing to the preference.
            button.setSelected(index == selected);
            button.selectedProperty().addListener((observable, oldValue, newValue) -> {
                PropertyUtils.setIntegerProperty(preference, index);
            });
            vbox.getChildren().add(button);

            VBox buttonBody = new VBox(5.0);
            buttonBody.setPadding(new Insets(0.0, 0.0, 0.0, 10.0));
            // Body visibility follows the stored preference for this index, through
            // intBackedBooleanPreference, not the button's selected state.
            buttonBody.visibleProperty().bind(PropertyUtils.intBackedBooleanPreference(preference, defaultValue, index));
            buttonBody.managedProperty().bind(buttonBody.visibleProperty());
            vbox.getChildren().add(buttonBody);
            buttonItems.add(buttonBody);

            OptionPanelBuilder builder = new OptionPanelBuilder(buttonBody);
            option.subItem.prepareSubItem(builder);
            counter++;
        }
        addNode(vbox);
    }

    /**
     * Adds a button, which can be used to execute some action that might take a while.
     */
    public final HBox addActionButton(String text, ButtonClickListener listener) {
        HBox hbox = new HBox(5.0);
        hbox.setAlignment(Pos.CENTER_LEFT);

        Button button = new Button(text);
        hbox.getChildren().add(button);

        ProgressIndicator progress = new ProgressIndicator();
        progress.setVisible(false);
        progress.setMaxSize(40.0, 20.0);
        hbox.getChildren().add(progress);

        button.setOnAction(actionEvent -> {
            button.setDisable(true);
            progress.setVisible(true);
            progress.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);

            // The listener runs off the JavaFX application thread, so it must change button or
            // progress only through Platform.runLater. The button stays disabled until the
            // listener returns, which blocks repeated clicks.
            new Thread(() -> {
                listener.onButtonClicked(button, progress);

                // Re-enabling is queued back onto the JavaFX thread, because controls may only be
                // changed there.
                Platform.runLater(() -> {
                    button.setDisable(false);
                    progress.setVisible(false);
                });
            }).start();
        });

        addNode(hbox);

        return hbox;
    }

    /**
     * Adds a checkbox that lets the user define the value of a boolean field or variable.
     */
    public final CheckBox addCheckBox(String title, CheckSource valueSource, CheckTarget target) {
        CheckBox setupCheckBox = new CheckBox(title);
        // The initial value is set before the listener is added, so it is not written back to the
        // target.
        setupCheckBox.setSelected(valueSource.getCheck());
        setupCheckBox.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
            target.setCheck(newValue);
        });
        addNode(setupCheckBox);
        return setupCheckBox;
    }
}
