/*
 * Shows toggle buttons side by side as one segmented bar that share a single ToggleGroup. The
 * first button gets the "first" style class and the last gets "last". Group selection is mirrored
 * into selectedButton, and the group is passed to Utils.keepToggleSelected. setButtons rebuilds
 * with a new group and reselects the previously selected button if it is among the new ones.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.Utils;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class SegmentedButton<T extends ToggleButton> extends HBox {
    
    private T[] buttons;
    private SimpleObjectProperty<T> selectedButton = new SimpleObjectProperty<>();

    public SegmentedButton(T... buttons) {
        this.buttons = buttons;
        
        getStyleClass().add("segmented-button-bar");
        getStyleClass().add("segmented-button-bar-small");
        
        initButtons(buttons);
    }
    
    private void initButtons(T[] buttons) {
        final ToggleGroup group = new ToggleGroup();
        
        for(int i=0;i<buttons.length;i++) {
            ToggleButton button = buttons[i];
            
            // With a single button only "first" is added, since the branches are exclusive.
            if(i == 0)
                button.getStyleClass().add("first");
            else if(i == buttons.length - 1)
                button.getStyleClass().add("last");
            
            button.setToggleGroup(group);
        }
        
        // The unchecked cast is to T; newValue is null when the group has no selection.
        group.selectedToggleProperty().addListener((ChangeListener<Toggle>)(observable, oldValue, newValue) ->
                selectedButtonProperty().set((T)newValue));
        
        Utils.keepToggleSelected(group);
        
        getChildren().setAll(buttons);
    }
    
    /**
     * The property is set directly as well as through the group listener; an index outside the
     * array throws.
     */
    public void setSelected(int buttonIndex) {
        buttons[buttonIndex].setSelected(true);
        selectedButtonProperty().set(buttons[buttonIndex]);
    }
    
    /**
     * Reads each button's state rather than the property; returns null when none is selected.
     */
    public T getSelectedButton() {
        for(ToggleButton button: buttons) {
            if(button.isSelected())
                return (T)button;
        }
        
        return null;
    }
    
    public T[] getButtons() {
        return buttons;
    }

    public void setButtons(T... buttons) {
        this.buttons = buttons;
        
        initButtons(buttons);

        // Matching is by identity with the old selection; if it is not among the new buttons,
        // nothing is selected in the new group.
        for(ToggleButton b : buttons) {
            if(b == selectedButton.get()) {
                b.setSelected(true);
                break;
            }
        }
    }

    public SimpleObjectProperty<T> selectedButtonProperty() {
        return selectedButton;
    }
    
    public void setSegmentsFillWidth(boolean filledWidth) {
        for(ToggleButton b : buttons) {
            HBox.setHgrow(b, filledWidth ? Priority.ALWAYS : Priority.NEVER);
            // Double.MAX_VALUE lets Hgrow stretch the button, while -1 (computed size) restores
            // its default maximum; only the current buttons are affected.
            b.setMaxWidth(filledWidth ? Double.MAX_VALUE : -1);
        }
    }
}
