/*
 * Renders one event as a wide agenda row: an optional right-aligned time column, an optional
 * completion checkbox, status and event icons, then the title with optional location and
 * description lines beneath it. The constructor builds everything into the contentBox inherited
 * from TextEventView. It picks colors from the highlighted flag and the agenda color preferences,
 * and finally fades the row for completed or past events. setupPadding and createTimeLabel handle
 * spacing and the time labels, and getTime exposes the event start through TimedObject.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.CalendarEventStore;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.TextEventView;
import com.prilelia.desktop.view.TextStyleOptions;
import com.prilelia.desktop.view.TimedObject;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.jetbrains.annotations.Nullable;

public class WideTextEventView extends TextEventView implements TimedObject {

    public WideTextEventView(SimpleEvent event, CalendarDataManager calendarDataM, CalendarActionsManager actionsManager, boolean showAllDayBar, boolean showTimedBar, Date beginDate, Date endDate, boolean showPassedRemainingTime, Font font, ResourceBundle bundle, boolean showEndTime, boolean showStatusIcons, boolean showTimeAndIcon, boolean locationEnabled, boolean commentEnabled, LayoutContext layoutContext) {
        // Most base options are fixed here; only the monthhours week preference and
        // agendaswcalcoltxt are read from settings.
        super(
                event,
                calendarDataM,
                actionsManager,
                showAllDayBar,
                showTimedBar,
                beginDate,
                endDate,
                showPassedRemainingTime,
                Color.WHITE,
                font,
                null,
                PropertyUtils.getWeekIntegerPropertyOrDefault(null, "monthhours", 0),
                false,
                true,
                false,
                bundle,
                PropertyUtils.getBooleanPropertyOrDefault("agendaswcalcoltxt", true),
                new DescriptionStyle(0),
                null,
                layoutContext
        );

        // Title color: highlighted rows use the agenda title color. Otherwise, with
        // agendaswcalcoltxt on (the default), the row uses the event's calendar color. With it off
        // the color is null, which leaves the text region's default fill and adds a status region
        // further down.
        Color textcolor;
        if (highlighted) {
            textcolor = DialogUtils.toColor(PropertyUtils.getColorProperty("agendacolortitle", PropertyUtils.getDefaultTextColor()));
        } else {
            if (PropertyUtils.getBooleanPropertyOrDefault("agendaswcalcoltxt", true)) {
                textcolor = DialogUtils.toColor(EventDisplayHelper.getEventColor(event, true, calendarDataM.getCalendarOf(event), false));
            } else {
                textcolor = null;
            }
        }

        // Time, location and description colors are set only for highlighted rows; when they are
        // null, the labels fall back to the text-color-darkgray style.
        final Color timecolor = highlighted ? DialogUtils.toColor(PropertyUtils.getColorProperty("agendacolortime", PropertyUtils.getAgendaEventBackgroundColor())) : null;

        final Color locationColor = highlighted ? DialogUtils.toColor(PropertyUtils.getColorProperty("agendacolorlocation", PropertyUtils.getDefaultTextColor())) : timecolor;

        if (highlighted) {
            DialogUtils.toColor(PropertyUtils.getColorProperty("agendacolordescription", PropertyUtils.getDefaultTextColor()));
        }

        HBox hBox = new HBox();
        if (showTimeAndIcon) {
            // An event shown as all-day within the range gets no time column unless
            // isAlwaysDisplayDateOrTime forces one.
            if (CalendarDataManager.isShownAsAlldayInRange(event, beginDate, endDate) && !isAlwaysDisplayDateOrTime()) {
                hBox.setAlignment(Pos.TOP_LEFT);
            } else {
                DateFormat df = CalendarEventStore.createTimeFormat(calendarDataM.getTimeZone());
                Font fontTime = PropertyUtils.getFontProperty("agendafonttime", "11:0");
                // The column width is the measured width of a formatted sample time plus 2, so
                // every time label reserves the same width and titles start at the same x across
                // rows.
                double width = DialogUtils.textWidth(fontTime, df.format(new Date(0))) + 2;

                HBox timeHBox = new HBox();
                // USE_PREF_SIZE stops the time column from shrinking below its content when the
                // row is narrow.
                timeHBox.setMinWidth(Region.USE_PREF_SIZE);
                timeHBox.setAlignment(Pos.BASELINE_RIGHT);
                timeHBox.setPadding(new Insets(0, 7, 0, 0));
                if (beginDate != null && endDate != null && !isAlwaysDisplayDateOrTime()) {
                    Date startTime = event.getStartTime();
                    // An event that began before the shown range, such as one that started the
                    // previous evening, displays the range start instead; the end time is shown
                    // unclipped.
                    if (startTime.before(beginDate)) {
                        startTime = beginDate;
                    }
                    Label labelBegin = createTimeLabel(timecolor, fontTime, width, df.format(startTime));
                    timeHBox.getChildren().add(labelBegin);
                    if (showEndTime) {
                        Label labelDash = new Label(" - ");
                        labelDash.setFont(fontTime);
                        if (timecolor != null) {
                            labelDash.setTextFill(timecolor);
                        } else {
                            labelDash.setStyle("-fx-text-fill: text-color-darkgray;");
                        }
                        timeHBox.getChildren().add(labelDash);

                        Label labelEnd = createTimeLabel(timecolor, fontTime, width, df.format(event.getEndTime()));
                        timeHBox.getChildren().add(labelEnd);
                    }
                } else {
                    // Without both range bounds, or when the date or time must always show, a
                    // single label carries the helper's formatted description time.
                    Label labelTime = createTimeLabel(timecolor, fontTime, width, EventDisplayHelper.formatEventDescriptionTime(event, calendarDataM, beginDate, endDate, true, true));
                    timeHBox.getChildren().add(labelTime);
                }
                hBox.getChildren().add(timeHBox);
                hBox.setAlignment(Pos.BASELINE_LEFT);
            }
        }

        // Add checkbox if needed
        if (PropertyUtils.getBooleanPropertyOrDefault("eventsfloatingagendacheckbox", false)
                && EventDisplayHelper.canCompleteEvent(event, calendarDataM.getCalendarOf(event))) {
            CheckBox checkbox = new CheckBox();
            checkbox.setPadding(new Insets(4));
            // The checkbox exists only when the floating-checkbox preference is on and the event
            // can be completed. The listener writes only when the new state differs from the
            // completion marker in the title. Because of this check, the setSelected call below,
            // which runs after registration, does not re-mark an already completed event. A real
            // change marks the event and triggers a redraw.
            checkbox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                if (newValue != EventDisplayHelper.hasCompletedMarker(event.getTitle())) {
                    EventDisplayHelper.markEventCompleted(calendarDataM, event, newValue, true, new ConvertTranslations());
                    actionsManager.redraw();
                }
            });
            checkbox.setSelected(EventDisplayHelper.hasCompletedMarker(event.getTitle()));
            hBox.getChildren().add(checkbox);
        }

        // Add status icons if needed
        if (!highlighted && !PropertyUtils.getBooleanPropertyOrDefault("agendaswcalcoltxt", true)) {
            // The status region is added only for rows that are not highlighted and have
            // calendar-colored text turned off, that is, when textcolor is null.
            Region statusRegion = DialogUtils.createStatusRegion(event, calendarDataM);
            hBox.getChildren().add(statusRegion);
            hBox.setAlignment(Pos.BASELINE_LEFT);
        }

        if (PropertyUtils.getBooleanPropertyOrDefault("iconsdisplayagenda", true)) {
            Utils.eventIcon(event, calendarDataM, hBox, null);
        }

        // Create main text Region
        Region r = DialogUtils.createTextRegion(
                event.getTitleText(calendarDataM, new ConvertTranslations(), beginDate, false, false),
                font, textcolor,
                false, true
        );
        // If the user wants to decorate completed events
        if (EventDisplayHelper.hasCompletedMarker(event.getTitle())) {
            // Completed events: mode 1 (the default) fades the whole row to 1 - agendafadepasttr ×
            // 0.1, e.g. 0.5 with the default 5. Mode 2 strikes through the title, and other values
            // leave it unchanged.
            switch (PropertyUtils.getIntegerProperty("displaycompletedevents", 1)) {
                case 1:
                    contentBox.setOpacity(1.0 - PropertyUtils.getIntegerProperty("agendafadepasttr", 5) * 0.1);
                    break;
                case 2:
                    r.getStyleClass().add("strikethrough");
                    break;
            }
        }

        VBox vbox = new VBox();
        vbox.getChildren().add(r);
        hBox.getChildren().add(vbox);

        // Min width 0 and an unbounded max let the title shrink or stretch, and the growing vbox
        // pushes the status icons added after it to the row's right end.
        r.setMinWidth(0);
        r.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(vbox, Priority.ALWAYS);

        if (textcolor != null) {
            // The title color is also applied as a CSS fill on the vbox, written as a hex string.
            vbox.setStyle("-fx-fill: #" + DialogUtils.colorToHex(textcolor));
        }

        if (showStatusIcons) {
            // Icons on rows that are not highlighted get the shared color adjustment; highlighted
            // rows keep their original icon colors.
            ColorAdjust ca = null;
            if (!highlighted) {
                ca = DialogUtils.iconColorAdjust;
            }
            HBox icons = new HBox();
            icons.getChildren().addAll(EventDisplayHelper.getEventIcons(event, ca));
            icons.setPadding(new Insets(2, 0, 0, 0));
            hBox.getChildren().add(icons);
        }

        // Location and description are added to vbox after this point, so they stack under the
        // title within the same row.
        contentBox.getChildren().add(hBox);

        if (locationEnabled) {
            if (event.isHasLocation()) {
                Font fontLocation = PropertyUtils.getFontProperty("agendafontlocation", "11:0");
                Region locationRegion = DialogUtils.createTextRegion(event.getLocation(), fontLocation,
                        locationColor, false, true);
                if (locationColor == null) {
                    locationRegion.setStyle("-fx-text-fill: text-color-darkgray;");
                }
                vbox.getChildren().add(locationRegion);
            }
        }

        if (commentEnabled) {
            if (event.isHasComment()) {
                // The description reuses locationColor, so it gets the same highlighted or
                // darkgray coloring as the location.
                Font fontDescription = PropertyUtils.getFontProperty("agendafontdescription", "11:0");
                Region descriptionRegion = DialogUtils.createTextRegion(event.getDisplayComment(), fontDescription, locationColor, false, true);
                if (locationColor == null) {
                    descriptionRegion.setStyle("-fx-text-fill: text-color-darkgray;");
                }
                vbox.getChildren().add(descriptionRegion);
            }
        }

        if (PropertyUtils.getBooleanPropertyOrDefault("agendafadepast", true)) {
            // An event whose end is not after now counts as past and fades to the same 1 -
            // agendafadepasttr × 0.1. Math.min keeps the lower opacity, so a completed past event
            // stays at 0.5 with the defaults rather than being faded twice.
            contentBox.setOpacity(Math.min(contentBox.getOpacity(), !event.getEndTime().after(calendarDataM.getNow()) ? 1.0 - PropertyUtils.getIntegerProperty("agendafadepasttr", 5) * 0.1 : 1.0));
        }
    }

    /**
     * Hook for subclasses to force the time column even for all-day events and to use the
     * formatted description time; it returns false here.
     */
    protected boolean isAlwaysDisplayDateOrTime() {
        return false;
    }

    /**
     * Highlighted rows get tight inner padding, plus 2 of outer padding on the top and sides when
     * rounded; plain rows get 6 on each side and 3 at the bottom. A bottom margin of 4 separates
     * successive rows inside a VBox.
     */
    @Override
    public void setupPadding() {
        if (highlighted) {
            contentBox.setPadding(new Insets(2, 4, 2, 4));
            if (rounded) {
                setPadding(new Insets(2, 2, 0, 2));
            } else {
                setPadding(new Insets(0, 0, 0, 0));
            }
        } else {
            contentBox.setPadding(new Insets(0, 6, 3, 6));
        }
        VBox.setMargin(contentBox, new Insets(0, 0, 4, 0));
    }

    /**
     * Each time label gets the shared column width rounded up, e.g. 32.4 becomes 33, and right
     * baseline alignment, so begin and end times line up.
     */
    private static Label createTimeLabel(Color color, Font fontTime, double width, String text) {
        Label labelDash = new Label(text);
        labelDash.setFont(fontTime);
        if (color != null) {
            labelDash.setTextFill(color);
        } else {
            labelDash.setStyle("-fx-text-fill: text-color-darkgray;");
        }
        labelDash.setAlignment(Pos.BASELINE_RIGHT);
        labelDash.setMinWidth(Math.ceil(width));
        return labelDash;
    }

    /**
     * Left empty and final, because this view assembles its content in the constructor instead.
     */
    @Override
    public final void addLabelsToVBox(SimpleEvent event, CalendarDataManager calendarDataM, VBox vbox, Date beginDate, Date endDate, boolean showTimeAndIcon, Color textcolor, Font font, int maxLength, boolean showEndTime, boolean showStatusIcons, DescriptionStyle description, TextStyleOptions descriptionOptions, CalendarActionsManager actionsManager) {
    }

    /**
     * Supplies the event start for TimedObject; per the annotation the result may be null.
     */
    @Nullable
    @Override
    public Date getTime() {
        return getSimpleEvent().getStartTime();
    }
}
