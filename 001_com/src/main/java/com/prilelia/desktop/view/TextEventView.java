package com.prilelia.desktop.view;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.ChangeObserver2;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.EditingEvent;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.day.DraggableEvent;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import unnamed.PrileLiaHelper;

/**
 * The event view for the agenda view with text.
 *
 */
public class TextEventView extends TextItemView implements DraggableEvent {

    /**
     * The event displayed.
     */
    private SimpleEvent event;

    /**
     * The key of the preference defining the visibility of the non-color-related icons.
     */
    private String visibilityPrefKey;

    /**
     * If true, the event icons are shown.
     */
    private boolean showIcons;

    /**
     * The flag determining whether the calendar color is used for the text.
     */
    private boolean useCalendarColor;

    /**
     * The modular layout.
     */
    private LayoutContext modularLayout;

    /**
     * The observer for notifying when the event changes.
     */
    private ChangeObserver2 labelRebuilder;

    /**
     * Updates the selection style when the data manager reports a change.
     */
    private final ChangeObserver2 modelRefresher = () -> {
        // We know the display depends on the selection state.
        boolean selectedNew = dataManager.isSelected(event);
        // The notifier fires on every list change, so styles are only refreshed when this event's
        // selection state actually flips.
        if (selectedNew != selected) {
            selected = selectedNew;

            updateStyle();
        }
    };

    /**
     * Creates the text event view and attaches a click listener to it.
     * @param event the event.
     * @param dataManager the data manager.
     * @param calendarActionsManager the calendar actions manager, if not null the
     *                               actions are executed on click / double click.
     * @param highlightAllday if true, all-day highlighted.
     * @param highlightEvents if true, event highlighted.
     * @param d the display day.
     * @param endDate the end date in case of multi-day events in the event list.
     * @param wrapping wraps the text lines.
     * @param defaultFontColor the default font color.
     * @param font the font.
     * @param visibilityPrefKey the preferences key for the icon visibility or null if they should be always shown.
     * @param timeStyle the time style used when formatting the time label.
     * @param allowTimespanMaxOneLine if true, allows to show the time span in max one line.
     * @param showIcons if true, the event icons are shown.
     * @param showLocation true to show the location.
     * @param resourceBundle the resource bundle.
     * @param useCalendarColor true to use the calendar color as the font color.
     * @param descriptionStyle the description style.
     * @param textStyleOptions the style options.
     * @param layoutContext the layout context.
     */
    public TextEventView(final SimpleEvent event, final CalendarDataManager dataManager,
                         final CalendarActionsManager calendarActionsManager,
                         final boolean highlightAllday,
                         final boolean highlightEvents, final Date d, final Date endDate,
                         final boolean wrapping,
                         final Color defaultFontColor, final Font font,
                         final String visibilityPrefKey, final int timeStyle,
                         final boolean allowTimespanMaxOneLine, final boolean showIcons, final boolean showLocation,
                         final ResourceBundle resourceBundle, final boolean useCalendarColor,
                         final DescriptionStyle descriptionStyle, final TextStyleOptions textStyleOptions,
                         final LayoutContext layoutContext) {
        super(dataManager);

        this.event = event;
        this.visibilityPrefKey = visibilityPrefKey;
        this.showIcons = showIcons;
        this.useCalendarColor = useCalendarColor;
        this.modularLayout = layoutContext;

        // All-day events follow highlightAllday and timed events follow highlightEvents. This must
        // be set before addLabelsToVBox, setupPadding and updateStyle, because all three read it.
        highlighted = (event.isAllday() && highlightAllday) || (!event.isAllday() && highlightEvents);

        // Reads the fields assigned above (visibilityPrefKey, showIcons, useCalendarColor), so
        // those assignments must come first.
        addLabelsToVBox(event, dataManager, contentBox, d, endDate, wrapping,
                defaultFontColor, font, timeStyle, allowTimespanMaxOneLine, showLocation, descriptionStyle,
                textStyleOptions, calendarActionsManager);

        setupPadding();
        updateStyle();

        // Setup the click listener with single- and double-click.
        if (calendarActionsManager != null) {
            setOnMouseClicked(new SingleDoubleClickHandler(mouseEvent -> {
                // Open with single click.
                if (event.isSelectable()) {
                    // Shift-click copies the event instead of opening it.
                    if (mouseEvent.isShiftDown()) {
                        calendarActionsManager.copyEvent(event);
                    } else {
                        calendarActionsManager.openEvent(event, DialogUtils.isPlainClick(mouseEvent));
                    }
                }

                mouseEvent.consume();
            }, mouseEvent -> {
                // Edit with double-click.
                if (event.isSelectable() && dataManager.isEventWritable(event)) {
                    // Editing works on the resolved event rather than the displayed instance.
                    calendarActionsManager.editEvent(dataManager.resolveEvent(event));
                }

                mouseEvent.consume();
            }));

            DialogUtils.installContextMenu(this, resourceBundle, calendarActionsManager, dataManager,
                    event);

            // Make draggable.
            if (dataManager.isEventWritable(event) && event.isDraggable()) {
                setOnDragDetected(mouseEvent -> {
                    // The preference is read at each drag start, so changing it takes effect
                    // without rebuilding the view. When it is off, the event is not consumed.
                    if (PropertyUtils.getBooleanPropertyOrDefault("dragdrop", true)) {
                        final Dragboard db = startDragAndDrop(TransferMode.ANY);

                        db.setDragView(PrileLiaHelper.snapshotRegion(TextEventView.this, 0));
                        // Shared drag state is recorded only when a drag of this node starts
                        // fresh; a repeated detection keeps the original index and offset. The
                        // parent must be a Pane, or the casts fail.
                        if (DragDropContainer.draggedNode != TextEventView.this) {
                            DragDropContainer.draggedNode = TextEventView.this;
                            DragDropContainer.targetPane = (Pane)getParent();
                            DragDropContainer.insertIndex =
                                    ((Pane)getParent()).getChildren().indexOf(TextEventView.this);
                            DragDropContainer.dragOffset = new Point2D(getLayoutX(), getLayoutY());
                            DragDropContainer.preview = event.createDragDropContainer();
                        }

                        final String s = event.getDisplayTitle(dataManager);
                        final ClipboardContent content = new ClipboardContent();
                        // The title is offered both as plain text and under the application's own
                        // data format.
                        content.putString(s);
                        content.put(DragDropContainer.prileliaDataFormat, s);

                        db.setContent(content);
                        DragDropContainer.draggedEvent = event;

                        mouseEvent.consume();
                    }
                });

                EventDisplayHelper.setupDragDrop(this, this, layoutContext);
            }
        }

        // setEditing also calls updateStyle.
        setEditing(event instanceof EditingEvent);

        // Listener, if the event changes: rebuild labels.
        if (event instanceof EditingEvent) {
            // Rebuilds all labels from the constructor arguments captured here whenever the
            // editing event reports a change.
            labelRebuilder = () -> {
                contentBox.getChildren().clear();
                addLabelsToVBox(event, dataManager, contentBox, d, endDate, wrapping,
                        defaultFontColor, font, timeStyle, allowTimespanMaxOneLine, showLocation, descriptionStyle,
                        textStyleOptions, calendarActionsManager);
            };
            ((EditingEvent)event).simpleChangeListenerManager.addListener(labelRebuilder);
        }

        // Setup the selection model notification to switch visibility, i.e., background color.
        selected = dataManager.isSelected(event);
        updateStyle();
        // Keeps the selection styling in step with later changes reported by the data manager.
        dataManager.listChangeNotifier.addListener(modelRefresher);
    }

    /**
     * Adds the labels to the vbox.
     *
     * @param event the event to use.
     * @param dataManager the data manager.
     * @param container the container for the labels.
     * @param date the date.
     * @param endDate the end date / day.
     * @param wrapping true for text wrapping.
     * @param defaultFontColor the default for color.
     * @param font the font.
     * @param geektoolMode the time style used when formatting the time label.
     * @param allowTimespanMaxOneLine if true, allows to show the time span in max one line.
     * @param showLocation true to show the location.
     * @param descriptionStyle the style of the text for the description.
     * @param textStyleOptions the style options for the location. May be null.
     * @param actionsManager the action manager for other things.
     */
    protected void addLabelsToVBox(final SimpleEvent event,
                                   final CalendarDataManager dataManager, final VBox container, Date date,
                                   final Date endDate, final boolean wrapping, final Color defaultFontColor,
                                   final Font font, final int geektoolMode, boolean allowTimespanMaxOneLine,
                                   final boolean showLocation, final DescriptionStyle descriptionStyle,
                                   final TextStyleOptions textStyleOptions,
                                   final CalendarActionsManager actionsManager) {

        // Support for checkbox for agenda view.
        VBox containerForLabelsAndCheckbox = container;
        // The checkbox appears only when the preference is on and the event can be completed. The
        // labels then go into a new inner VBox beside the checkbox, and that row is appended to
        // this.contentBox rather than to container.
        if (PropertyUtils.getBooleanPropertyOrDefault("eventsfloatingagendacheckbox", false) &&
                EventDisplayHelper.canCompleteEvent(event, dataManager.getCalendarOf(event))) {
            final CheckBox checkBox = new CheckBox();
            checkBox.setPadding(new Insets(4));
            // The listener is attached before setSelected below, so the initial setSelected fires
            // it. Comparing against the title's marker keeps that first call from marking the
            // event again.
            checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue != EventDisplayHelper.hasCompletedMarker(event.getTitle())) {
                    EventDisplayHelper.markEventCompleted(dataManager, event, newValue, true, new ConvertTranslations());
                    if (actionsManager != null) {
                        actionsManager.redraw();
                    }
                }
            });
            checkBox.setSelected(EventDisplayHelper.hasCompletedMarker(event.getTitle()));
            containerForLabelsAndCheckbox = new VBox();
            final HBox hBox = new HBox(checkBox, containerForLabelsAndCheckbox);
            hBox.setAlignment(Pos.CENTER_LEFT);
            this.contentBox.getChildren().add(hBox);
        }

        String text = event.getTitleText(dataManager,
                new ConvertTranslations(), date, false, false);
        // Timed events replace the title text with a formatted time label built from the display
        // title.
        if (!event.isAllday()) {
            text = EventDisplayHelper.formatTimeLabel(event, dataManager, date, endDate,
                    event.getDisplayTitle(dataManager), true, false, geektoolMode);
        }

        if (showLocation && event.isHasLocation()) {
            // The location is trimmed, so title "Lunch" and location " Cafe " give "Lunch @Cafe".
            text += " @" + event.getLocation().trim();
        }
        Color fontColor;
        Color eventColor =
                DialogUtils.toColor(EventDisplayHelper.getEventColor(event, true,
                        dataManager.getCalendarOf(event), false));
        // Highlighted rows use the default font color, inverted when "alldayfontcolorswitchbg" is
        // on and the event color is dark. Other rows use the event color only with
        // useCalendarColor; otherwise the color is null.
        if (highlighted) {
            boolean switchColor = PropertyUtils.getBooleanPropertyOrDefault("alldayfontcolorswitchbg", false);
            fontColor = switchColor
                    ? (DialogUtils.isDarkColor(eventColor))
                    ? DialogUtils.invertColor(defaultFontColor) : defaultFontColor
                    : defaultFontColor;
        } else {
            fontColor = useCalendarColor ? eventColor : null;
        }
        final Region region =
                DialogUtils.createTextRegion(text, font, fontColor, wrapping, allowTimespanMaxOneLine);

        if (EventDisplayHelper.hasCompletedMarker(event.getTitle())) {
            switch (PropertyUtils.getIntegerProperty("displaycompletedevents", 1)) {
                case 1:
                    // Opacity is 1 - agendafadepasttr * 0.1, so the default of 5 gives 0.5 and 10
                    // gives 0. Mode 2 strikes the text through instead, and any other mode leaves
                    // it unchanged.
                    containerForLabelsAndCheckbox.setOpacity(1 - (PropertyUtils.getIntegerProperty("agendafadepasttr", 5) * 0.1));
                    break;
                case 2:
                    region.getStyleClass().add("strikethrough");
                    break;
            }
        }

        if (fontColor != null) {
            // A null fontColor leaves the color chosen by createTextRegion.
            region.setStyle("-fx-fill: #" + DialogUtils.colorToHex(fontColor));
        }

        Node titleNode = region;

        // Row with the calendar dot, the icons and the title.
        final HBox timeAndComments = new HBox();
        timeAndComments.setAlignment(Pos.CENTER_LEFT);

        // The calendar dot is only needed when neither a highlight background nor colored text
        // already shows the calendar color.
        if (!highlighted && !useCalendarColor) {
            final Node circle = DialogUtils.createCalendarDot(event, dataManager);
            timeAndComments.getChildren().add(circle);
            timeAndComments.setAlignment(Pos.BASELINE_LEFT);
        }

        // A null key means the icons are always shown; otherwise the preference decides,
        // defaulting to true.
        if (visibilityPrefKey == null || PropertyUtils.getBooleanPropertyOrDefault(visibilityPrefKey, true)) {
            // Add the event icons.
            Utils.eventIcon(event, dataManager, timeAndComments, null);
        }

        // Row order is dot, icons, title, then the extra event icons added below.
        timeAndComments.getChildren().add(titleNode);
        region.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(region, Priority.ALWAYS);

        // Don't stretch the row vertically.
        if (allowTimespanMaxOneLine) {
            // Negative infinity is the USE_PREF_SIZE value, which pins the row's minimum and
            // maximum height to its preferred height.
            timeAndComments.setMinHeight(Double.NEGATIVE_INFINITY);
            timeAndComments.setMaxHeight(Double.NEGATIVE_INFINITY);
        }

        // Color adjustment for the event icons.
        ColorAdjust colorAdjustForIcon = null;
        // Non-highlighted rows use the shared icon adjustment. Highlighted rows with white text
        // get no adjustment; any other highlighted color gets one derived from defaultFontColor,
        // which must be non-null here.
        if (!highlighted) {
            colorAdjustForIcon = DialogUtils.iconColorAdjust;
        } else if (!defaultFontColor.equals(Color.WHITE)) {
            colorAdjustForIcon = DialogUtils.colorAdjustFor(defaultFontColor);
        }
        if (showIcons) {
            timeAndComments.getChildren().addAll(EventDisplayHelper.getEventIcons(event, colorAdjustForIcon));
        }

        containerForLabelsAndCheckbox.getChildren().add(timeAndComments);

        // Add the location.
        if (textStyleOptions != null && textStyleOptions.isShowLocation() && event.isHasLocation()) {
            // Font and color fall back to the event's font and fontColor. A stored color of 0
            // counts as unset.
            containerForLabelsAndCheckbox.getChildren().add(DialogUtils.createTextRegion(event.getLocation(),
                    (textStyleOptions.getFont() != null) ? textStyleOptions.getFont() : font,
                    (textStyleOptions.getColor() != null && textStyleOptions.getColor() != 0)
                            ? DialogUtils.toColor(textStyleOptions.getColor()) : fontColor, true, false));
        }

        // Add the description.
        if (descriptionStyle.getShowXLinesOfDescription() != 0 && event.isHasComment()) {
            // Any non-zero line count shows the description; descriptionStyle must be non-null.
            containerForLabelsAndCheckbox.getChildren().add(
                    DialogUtils.createTextRegion(event.getDisplayComment(),
                            (descriptionStyle.getFont() != null) ? descriptionStyle.getFont() : font,
                            (descriptionStyle.getColor() != null && descriptionStyle.getColor() != 0)
                                    ? DialogUtils.toColor(descriptionStyle.getColor()) : fontColor, true, false));
        }

        VBox.setVgrow(timeAndComments, Priority.NEVER);
        // Resetting to computed sizes makes the height follow the content, including after a
        // rebuild.
        containerForLabelsAndCheckbox.setPrefHeight(Region.USE_COMPUTED_SIZE);
        containerForLabelsAndCheckbox.setMaxHeight(Region.USE_COMPUTED_SIZE);
        setPrefHeight(Region.USE_COMPUTED_SIZE);
        setMaxHeight(Region.USE_COMPUTED_SIZE);
    }

    @Override
    protected final int getBackgroundColor() {
        // Uses the same arguments as eventColor in addLabelsToVBox, so the background matches the
        // text and icon color.
        return EventDisplayHelper.getEventColor(event, true, dataManager.getCalendarOf(event), false);
    }

    @Override
    public SimpleEvent getSimpleEvent() {
        return event;
    }

}
