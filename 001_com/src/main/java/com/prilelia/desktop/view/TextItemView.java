package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.persistency.CalendarDataManager;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

/**
 * An abstract item with text.
 *
 */
public abstract class TextItemView extends StackPane {

    /**
     * The background rectangle.
     */
    public Rectangle backgroundRectangleShape;

    /**
     * The data manager.
     */
    protected final CalendarDataManager dataManager;

    /**
     * If true, has rounded corners.
     */
    protected boolean rounded = true;

    /**
     * true if highlighted.
     */
    protected boolean highlighted;

    /**
     * The box containing the labels.
     */
    protected final VBox contentBox;

    /**
     * If true being edited.
     */
    private boolean editing;

    /**
     * If true, is selected.
     */
    protected boolean selected;

    /**
     * Creates the item.
     *
     * @param dataManager the data manager.
     */
    public TextItemView(final CalendarDataManager dataManager) {
        this.dataManager = dataManager;
        contentBox = new VBox();

        // Caches the node as a bitmap and favors speed, so transforms can reuse that bitmap
        // instead of redrawing.
        setCache(true);
        setCacheHint(CacheHint.SPEED);

        getChildren().add(contentBox);
    }

    /**
     * Resizes the component and updates the background if necessary.
     *
     * @param width the width.
     * @param height the height.
     */
    @Override
    public void resize(final double width, final double height) {
        super.resize(width,height);

        // The previous rectangle is removed first, so repeated resizes never stack more than one.
        getChildren().remove(backgroundRectangleShape);
        if (highlighted) {
            if (rounded) {
                // Rounded items draw their background through the contentBox background instead of
                // a rectangle.
                updateStyle();
            } else {
                // The rectangle sits 2px inside the left inset and right inset and 1px from top
                // and bottom. For example, width 100 with zero insets gives x=2 and width 96.
                backgroundRectangleShape = new Rectangle(getInsets().getLeft() + 2,1,
                        width - getInsets().getLeft() - getInsets().getRight() - 4,
                        height-2);
                backgroundRectangleShape.setFill(DialogUtils.toColor(getBackgroundColor()));
                backgroundRectangleShape.setArcWidth(10);
                backgroundRectangleShape.setArcHeight(10);

                // Index 0 keeps the rectangle behind contentBox.
                getChildren().add(0, backgroundRectangleShape);
            }
        }
    }

    @Override
    public Orientation getContentBias() {
        // Height depends on the available width because of text wrapping.
        return Orientation.HORIZONTAL;
    }

    /**
     * @return always false, this view does not track dragging.
     */
    public boolean isDragging() {
        return false;
    }

    /**
     * Does nothing, this view does not track dragging.
     *
     * @param draggingIs the flag.
     */
    public void setDragging(final boolean draggingIs) {

    }

    /**
     * @return true if editing.
     */
    public boolean isEditing() {
        return editing;
    }

    /**
     * Sets the edit mode.
     *
     * @param editing the mode to set.
     */
    public void setEditing(final boolean editing) {
        this.editing = editing;
        updateStyle();
    }

    /**
     * Sets the style for the padding.
     */
    protected void setupPadding() {
        if (highlighted) {
            final Insets boxPadding = new Insets(1, 4, 1, 4);
            contentBox.setPadding(boxPadding);
            if (rounded) {
                setPadding(new Insets(2, 2, 0, 2));
            } else {
                setPadding(new Insets(0, 0, 0, 0));
            }
        } else {
            contentBox.setPadding(new Insets(0, 2, 0, 2));
        }
    }

    /**
     * @return the background color of the event.
     */
    protected int getBackgroundColor() {
        // Subclasses return the event color; this default of 0 is used by views without one.
        return 0;
    }

    /**
     * Updates the style (i.e., visibility and eventual selection).
     */
    protected final void updateStyle() {
        if (highlighted) {
            setBackgroundStyleCSS(getBackgroundColor());
        }

        if (editing) {
            contentBox.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.5), 4, 0.0, 0, 1); " +
                    "-fx-border-color: #555555; -fx-border-insets: 0;\n" +
                    "-fx-border-width: 2; -fx-border-radius: 5px;");
        }

        // Adds or removes "selectedevent" to match the current selection state.
        DialogUtils.toggleStyleClass(selected, "selectedevent",
                contentBox);
    }

    /**
     * Sets the rounded background of the content box.
     *
     * @param backgroundColor the background color.
     */
    protected void setBackgroundStyleCSS(final int backgroundColor) {
        // The corner radius of 5 matches the rounded look; null insets fill the whole box.
        contentBox.setBackground(new Background(new BackgroundFill(DialogUtils.toColor(backgroundColor), new CornerRadii(5), null)));
    }

}
