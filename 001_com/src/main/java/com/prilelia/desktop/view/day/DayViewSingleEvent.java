/*
 * A JavaFX region that draws one event in the day view. It holds a VBox with a header row (event
 * icons, time label, status icons), then title, location and comment nodes. setEvent stores the
 * event, rebuilds the contents and sets the editing flag. updateStyle turns the drag, editing and
 * selection state into container CSS, and runs on resize, setDragging, setEditing and selection
 * changes. layoutChildren fits the container inside the padding. When the event font is too tall
 * for that height, it switches to a narrow layout and calls setEvent again to move the title into
 * the header row.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.ChangeObserver2;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.HtmlTextFlowBuilder;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EditingEvent;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.MyLabel;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ResourceBundle;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

/**
 * One event in the day view.
 * <p>
 * This node will fill the whole area provided during layout and should thus be confined to an area.
 * For the correct positioning, a separate container node should be used.
 */
public class DayViewSingleEvent extends Region implements DraggableEvent {
    /**
     * Supplies selection state, calendar colors and the current time; its listChangeNotifier
     * drives selectionUpdater.
     */
    private CalendarDataManager calendarData;
    private final ResourceBundle resources;
    public Rectangle backgroundRectangleShape;
    private SimpleEvent event;
    private VBox container;
    /**
     * True while the event is dragged: clicks are ignored and the background turns gray.
     */
    private boolean dragging;
    private Region titleNode;
    /**
     * Time label in the header row; rebuildContents replaces it on every rebuild.
     */
    private MyLabel textLabel;
    private final CalendarActionsManager actionsManager;
    /**
     * Mirrors whether the current event is an EditingEvent; adds shadow and border CSS and stops
     * layoutChildren from touching the container padding.
     */
    private boolean editing;
    /**
     * Cached selection state, so selectionUpdater restyles only when the selection actually flips.
     */
    private boolean selected;
    /**
     * Runs on every data-manager list change, asks again whether the event is selected, and calls
     * updateStyle only if the answer differs from the cached flag.
     */
    private final ChangeObserver2 selectionUpdater = () -> {
        boolean selected;
        if ((selected = calendarData.isSelected((CalendarItem) event)) != DayViewSingleEvent.this.selected) {
            DayViewSingleEvent.this.selected = selected;
            updateStyle();
        }
    };
    /**
     * Observer registered on an EditingEvent's change manager; it posts a rebuild to the FX thread
     * through runOnFxThread.
     */
    private ChangeObserver2 editingListener;
    /**
     * True when the event font size times 2.5 is larger than the container's usable height; the
     * title then moves into the header row next to the time.
     */
    private boolean narrowLayout;

    public DayViewSingleEvent(CalendarActionsManager actionsManager, CalendarDataManager calendarDataManager, ResourceBundle resourceBundle, LayoutContext layoutContext) {
        this.actionsManager = actionsManager;
        this.calendarData = calendarDataManager;
        this.resources = resourceBundle;

        // The click handler returns early while dragging, so ending a drag does not open the
        // event; whether the click was plain is passed on to openEvent.
        setOnMouseClicked(mouseEvent -> {
            System.out.println("Clicked on " + event.getTitle());
            if (dragging) {
                return;
            }
            actionsManager.openEvent(getEvent(), DialogUtils.isPlainClick(mouseEvent));
        });

        // avoid overflow by clipping the contents
        Rectangle rectangle = new Rectangle();
        setClip(rectangle);
        // The clip keeps its origin at 0,0 and follows every change of the layout bounds, so it
        // always covers exactly this node's area.
        layoutBoundsProperty().addListener((observable, oldValue, newValue) -> {
            rectangle.setWidth(newValue.getWidth());
            rectangle.setHeight(newValue.getHeight());
        });

        container = new VBox();
        // Default 2-pixel container padding; layoutChildren replaces it when the event is too
        // short to center its text.
        resetPadding();
        container.setSpacing(0);

        //Border-Settings
        if (PropertyUtils.getBooleanPropertyOrDefault("dayborderevents", false)) {
            container.getStyleClass().add("eventborder");
        }
        //Add VBox as child node
        getChildren().add(container);
        // No event has been assigned yet at this point; setEvent queries the selection again once
        // it gets one.
        selected = calendarData.isSelected((CalendarItem) event);
        calendarData.listChangeNotifier.addListener(selectionUpdater);

        // This node is both the dragged node and the DraggableEvent handed to the drag-and-drop
        // setup.
        EventDisplayHelper.setupDragDrop(this, this, layoutContext);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        //Ensure that VBox fills whole height of Node (if requested) and
        //does not exceed the height of this node. Otherwise, setHgrow() and setVgrow() has no effect

        container.setMinHeight(0);
        // Example: height 40 with the top padding of 1 and bottom padding of 2 set by updateStyle
        // gives a maximum container height of 37.
        container.setMaxHeight(getHeight() - getPadding().getTop() - getPadding().getBottom());

        // Places the container in the padded area, anchored top-left, with no baseline offset.
        layoutInArea(container, getPadding().getLeft(), getPadding().getTop(), getWidth() - getPadding().getLeft() - getPadding().getRight(),
                getHeight() - getPadding().getTop() - getPadding().getBottom(), 0, HPos.LEFT, VPos.TOP);
        // check for too small height
        Font font;
        // Example: a 13-point font needs 32.5; a container max height of 30 switches to narrow
        // layout.
        boolean newNarrowLayout = (font = PropertyUtils.getFontProperty("dayeventfont", "13:0")).getSize() * 2.5 > container.getMaxHeight();
        // setEvent rebuilds all children, so it runs only when the narrow flag flips and not on
        // every layout pass.
        if (newNarrowLayout != narrowLayout) {
            narrowLayout = newNarrowLayout;
            // retrigger the layout after the change of the configuration
            setEvent(event);
        }

        // While editing, the padding is left as it is.
        if (editing) {
            return;
        }

        // The top inset is negative here and pulls the text up to center it. Example: font 13 and
        // max height 15 give (15 − 19.5) / 2 = −2.25.
        if (font.getSize() * 1.5 > container.getMaxHeight()) {
            // too small for centering
            container.setPadding(new Insets((container.getMaxHeight() - font.getSize() * 1.5) / 2.0, 2, 0, 2));
        } else {
            resetPadding();
        }
    }

    @Override
    public void resize(double width, double height) {
        // Restyles after each resize, besides the size change itself.
        super.resize(width, height);
        updateStyle();
    }

    private void updateStyle() {
        // Gray while dragging; otherwise the event color from EventDisplayHelper, based on the
        // event's calendar.
        String color = dragging ? "D3D3D3" : DialogUtils.colorToHex(EventDisplayHelper.getEventColor(event, true, calendarData.getCalendarOf(event), false));

        // Outer padding of this region: 1 at top and left, 2 at bottom and right. The container is
        // laid out inside it.
        setPadding(new Insets(1, 2, 2, 1));
        String backgroundCSS = "-fx-background-color: #" + color + ";-fx-background-radius: 5px;";
        // Editing adds a drop shadow, a three-part border and negative side padding to the
        // container.
        if (editing) {
            // shadow with height
            backgroundCSS += "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.5), 4, 0.0, 0, 1);" +
                    "-fx-border-color: #555555, #555555, #555555;" +
                    "-fx-border-insets: 0, 0 20 4 20, 0 22 6 22;" +
                    "-fx-border-width: 2, 0 0 1 0, 0 0 1 0;" +
                    "-fx-border-radius: 5px, 0, 0;" +
                    "-fx-padding: 0 -18 0 -18;";
        }
        container.setStyle(backgroundCSS);

        // When dayfadepastevents is on and the event starts before the manager's current time, the
        // container is drawn at half opacity.
        if (PropertyUtils.getBooleanPropertyOrDefault("dayfadepastevents", false) &&
                event.getStartTime().before(calendarData.getNow())) {
            container.setOpacity(0.5);
        }

        // The two style classes are toggled as exact complements, so the container always has
        // exactly one of them.
        DialogUtils.toggleStyleClass(selected, "selectedevent", container);
        DialogUtils.toggleStyleClass(!selected, "unselectedevent", container);
    }

    public SimpleEvent getEvent() {
        return event;
    }

    /**
     * Order: store the event, refresh the selection, rebuild the nodes, then set editing.
     * setEditing calls updateStyle again with the final editing flag.
     */
    public void setEvent(SimpleEvent e) {
        event = e;
        selected = calendarData.isSelected((CalendarItem) e);

        rebuildContents(e);

        setEditing(e instanceof EditingEvent);

        // add a listener for the details dialog
        if (e instanceof EditingEvent) {
            // The lambda captures e, so it always rebuilds from that event object; the rebuild is
            // posted to the FX thread.
            editingListener = () -> DialogUtils.runOnFxThread(() -> rebuildContents(e));
            ((EditingEvent) e).simpleChangeListenerManager.addListener(editingListener);
        }
    }

    /**
     * Clears and rebuilds every container child. Fonts, text color and display settings are read
     * again on each call, so a rebuild picks up changed properties.
     */
    private void rebuildContents(SimpleEvent e) {
        Font headerFont = PropertyUtils.getFontProperty("dayheaderfont", "13:0");
        Font eventFont = PropertyUtils.getFontProperty("dayeventfont", "13:0");

        Color daycolor = DialogUtils.toColor(PropertyUtils.getColorProperty("colordaytext", -1));

        container.getChildren().clear();
        // dayhours (default 12) is passed to formatTimeLabel; the value 11 also hides the date,
        // per showDate below.
        Integer hoursPropertyValue = PropertyUtils.getIntegerProperty("dayhours", 12);
        String time = EventDisplayHelper.formatTimeLabel(e, calendarData, null, null, "", false, false, hoursPropertyValue.intValue());
        textLabel = new MyLabel(time);

        // Icons
        boolean showIcons = PropertyUtils.getBooleanPropertyOrDefault("dayshowstatusicons", true);
        boolean showDate = hoursPropertyValue.intValue() != 11;
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        // event icons
        if (PropertyUtils.getBooleanPropertyOrDefault("iconsdisplayday", true)) {
            // Event icons go into the header row before the time label.
            Utils.eventIcon(e, calendarData, hBox, null);
        }
        hBox.getChildren().add(styleLabel(textLabel, daycolor));
        // Remembers the slot just after the time label, so a narrow layout can insert the title
        // there, ahead of the status icons.
        int titleIndexInBox = hBox.getChildren().size();
        // styleLabel turned wrapping on; these lines switch the time label back to a single
        // clipped line in the header font.
        textLabel.setTextOverrun(OverrunStyle.CLIP);
        textLabel.setWrapText(false);
        textLabel.setFont(headerFont);
        // Status icons
        if (showIcons) {
            // Status icons get a color adjusted for the text color, or null when the text color is
            // white.
            hBox.getChildren().addAll(EventDisplayHelper.getEventIcons(e, daycolor.equals(Color.WHITE) ? null : DialogUtils.colorAdjustFor(daycolor)));
        }
        // Example: dayhours 11 with dayshowstatusicons off leaves no header row, and the title
        // goes into the container body.
        boolean timeFieldShown = showDate || showIcons;

        if (timeFieldShown) {
            container.getChildren().add(hBox);
        }
        // Vgrow NEVER keeps the header at its preferred height so the title and body rows take any
        // extra space.
        VBox.setVgrow(hBox, Priority.NEVER);

        // subject
        titleNode = DialogUtils.createTextRegion(e.getDisplayTitle(calendarData), eventFont, daycolor, false, !narrowLayout);
        if (titleNode instanceof Label) {
            ((Label) titleNode).setAlignment(Pos.TOP_LEFT);
        }

        boolean hasCompletedMarker;
        // Completed events: mode 0 changes nothing; mode 1 sets opacity to 1 − agendafadepasttr ×
        // 0.1 (default 5 gives 0.5); mode 2 strikes through the time label and title. Any other
        // value does nothing.
        if (hasCompletedMarker = EventDisplayHelper.hasCompletedMarker(e.getTitle())) {
            switch (PropertyUtils.getIntegerProperty("displaycompletedevents", 1)) {
                case 0:
                    // leave
                    break;

                case 1:
                    // fade
                    container.setOpacity(
                            1 - PropertyUtils.getIntegerProperty("agendafadepasttr",
                                    5) * 0.1);
                    break;

                case 2:
                    // strike
                    textLabel.getStyleClass().add("strikethrough");
                    titleNode.getStyleClass().add("strikethrough");

                    break;
            }
        }

        // The title joins the header only when both narrow layout and header row apply; otherwise
        // the time label takes the spare width and the title gets its own row.
        if (narrowLayout && timeFieldShown) {
            // make space for the title in the header
            hBox.getChildren().add(titleIndexInBox, titleNode);
            HBox.setHgrow(titleNode, Priority.ALWAYS);
            titleNode.setMaxWidth(Double.MAX_VALUE);
        } else {
            // enable growing
            HBox.setHgrow(textLabel, Priority.ALWAYS);
            textLabel.setMaxWidth(Double.MAX_VALUE);

            // move the title to the contents
            container.getChildren().add(titleNode);
        }


        // location
        if (e.isHasLocation() && PropertyUtils.getBooleanPropertyOrDefault("daylocation", true)) {
            Region locationNode = DialogUtils.createTextRegion(e.getLocation(), eventFont, daycolor, false, true);
            if (hasCompletedMarker) {
                locationNode.getStyleClass().add("strikethrough");
            }
            container.getChildren().add(locationNode);
        }

        // comment
        if (e.isHasComment() && PropertyUtils.getBooleanPropertyOrDefault("daydescription", true)) {
            // The comment is rendered from HTML into a text-flow region in the event font and day
            // text color.
            Region commentNode = HtmlTextFlowBuilder.INSTANCE.htmlToTextFlow(e.getDisplayComment(), eventFont, daycolor, null);
            if (hasCompletedMarker) {
                commentNode.getStyleClass().add("strikethrough");
            }
            container.getChildren().add(commentNode);
        }

        // Restyles for the new contents and installs the context menu again for the current event.
        updateStyle();
        DialogUtils.installContextMenu(this, resources, actionsManager, calendarData, e);
    }

    private void resetPadding() {
        container.setPadding(new Insets(2));
    }

    /**
     * Sets clipping, the given text color and wrapping on the label, and returns the same label
     * for inline use.
     */
    private static Label styleLabel(Label label, Color daycolor) {
        label.setTextOverrun(OverrunStyle.CLIP);
        label.setTextFill(daycolor);
        label.setWrapText(true);
        return label;
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        // Restyles only when the drag state actually changes.
        if (dragging != isDragging()) {

            this.dragging = dragging;
            updateStyle();
        }

    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Unlike setDragging, this always restyles, even when the value does not change.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        updateStyle();
    }

    @Override
    public SimpleEvent getSimpleEvent() {
        return event;
    }
}
