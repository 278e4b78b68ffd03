/*
 * Shows the matches for a text query as a newest-first list of calendar events and tasks.
 * loadResults builds a new list and searches on the background executor. It filters events by
 * calendar selection and category, merges task hits and sorts them, then on the FX thread fills
 * the border pane with the list and a toolbar, or with a not-found hint. As a calendar data
 * listener, the view reruns the whole search when filters change and prunes the current list when
 * data changes. scrollToDate relies on the descending order to find the first item before a date.
 */
package com.prilelia.desktop.view.search;

import com.prilelia.common.formatting.MimeTypes;
import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.controller.PrintController;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.ExchangeCategory;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.sun.javafx.collections.ObservableListWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;

import kotlin.Unit;

import org.apache.commons.lang.StringUtils;

/**
 * Search results view
 *
 */
public class SearchView extends DefaultCalendarView implements CalendarDataListener
{
    /**
     * Results
     */
    private List<CalendarItem> results = new ArrayList<>();

    /**
     * Layout context
     */
    private LayoutContext layout;

    /**
     * Root pane filled by loadResults: the center gets the result list or the not-found label, and
     * the bottom gets the toolbar.
     */
    public BorderPane borderPane;

    /**
     * Replaced by a new ListView on every loadResults call; the cells read it through the factory
     * to bind their width.
     */
    ListView<SearchResultItem> resultList;

    /**
     * query
     */
    private String query;

    /**
     * Encoded category selection as stored by the categories selector, decoded with
     * MimeTypes.splitAndDecode in filterResults; blank means events are not filtered by category.
     */
    private String exchangeCategoryFilter = "";

    /**
     * Constructor
     *
     * @param query  query
     * @param layout layout context
     */
    public SearchView(final String query, final LayoutContext layout)
    {
        super(layout.bundle, layout.database);
        this.query = query;
        this.layout = layout;

        // The list is created inside loadResults, so this must run before the listener is
        // registered, because calendarDataChanged reads resultList.
        loadResults(query, layout);

        calendarData.addListener(this);
    }


    /**
     * @param query   query
     * @param layout  layout context
     */
    private void loadResults(final String query, final LayoutContext layout)
    {
        this.resultList = new ListView<>();
        this.resultList.getStyleClass().setAll("search-listview");
        // event preview showing
        resultList.setCellFactory(new SearchCellFactory(this, layout));
        // show loading indicator
        Utils.showLoadingIndicator(borderPane);

        // search in the background
        CalendarDataManager.backgroundExecutor.execute(()->
        {
            // search in calendar data
            List<CalendarItem> results = StringUtils.isBlank(query) ? new ArrayList<>() : new ArrayList<>(this.calendarData.searchEvents(query));
            // Calendar and category filters run on events only; task hits are appended afterwards,
            // so they are never filtered by calendar or category.
            results = filterResults(new ArrayList<>(results));

            // List.sort is stable, so this reversal decides the order of events that share a date
            // after sorting, and on equal dates events stay ahead of the tasks appended below.
            Collections.reverse(results);

            // search in tasks
            if (calendarData.getNetworkService().hasVisibleAccount())
            {
                results.addAll(calendarData.getNetworkService().searchTasks(query));
            }

            // mix and sort them
            final TimeZone timeZone = calendarData.getTimeZone();
            // Sorts descending by date, with items that have no date counted as the epoch so they
            // sink to the end. For example, items dated 2 and 5 days ago plus one undated item
            // sort as 2 days ago, 5 days ago, undated.
            results.sort((o1, o2) ->
            {
                Date  d1 = o1.getDate(timeZone);
                Date  d2 = o2.getDate(timeZone);
                if (d1 == null)
                {
                    d1 = new Date(0);
                }
                if (d2 == null)
                {
                    d2 = new Date(0);
                }
                return d2.compareTo(d1);
            });

            this.results = results;

            // copy the results to reuse them in the lambda
            List<CalendarItem> finalResults = results;

            // update gui
            Platform.runLater(() ->
            {
                // Runs on the FX thread; clearing removes whatever the pane showed while the
                // search was running.
                borderPane.getChildren().clear();
                // show either result view or not-found hint
                if (finalResults.size() > 0)
                {
                    TimeZone resultTimeZone = calendarData.getTimeZone();
                    List<SearchResultItem> resultItems = new ArrayList<>();

                    borderPane.setCenter(resultList);

                    // add print button to toolbar
                    Button printButton = new Button(layout.bundle.getString("print"));
                    // The print dialog receives the items currently in the list, so the
                    // future-only filter and the reverse option below carry over to what is
                    // printed.
                    printButton.setOnAction(event ->
                    {
                        DialogUtils.openDialog(this.layout.bundle.getString("print"), "/com/prilelia/desktop/controller/print.fxml", this.layout, o ->
                        {
                            PrintController controller = (PrintController) o;

                            // prepare events and set start/end date
                            controller.events = resultList.getItems().stream().map(item -> item.event).collect(Collectors.toList());
                            // Start and end become the earliest and latest item dates passed
                            // through adjustDate. Undated items are ignored, and if no item has a
                            // date, both fall back to the start of today.
                            Date startDate = null, endDate = null;

                            TimeZone printTimeZone = calendarData.getTimeZone();
                            for (CalendarItem e : controller.events)
                            {
                                Date eventDate = e.getDate(printTimeZone);
                                if (eventDate != null)
                                {
                                    if (startDate == null || startDate.after(eventDate))
                                    {
                                        startDate = calendarData.adjustDate(eventDate);
                                    }
                                    if (endDate == null || endDate.before(eventDate))
                                    {
                                        endDate = calendarData.adjustDate(eventDate);
                                    }
                                }
                            }
                            if (startDate == null)
                            {
                                startDate = calendarData.getTodayStart();
                            }
                            if (endDate == null)
                            {
                                endDate = calendarData.getTodayStart();
                            }
                            controller.setStartEndDate(startDate, endDate);
                        }, true);
                    });

                    ToolBar toolBar = new ToolBar(printButton);
                    borderPane.setBottom(toolBar);

                    // The categories button appears only when at least one result event carries
                    // categories. Choosing categories stores the encoded selection, and the last
                    // callback reruns the whole search so filterResults applies it.
                    if (hasExchangeCategories(finalResults))
                    {
                        var exchangeCategoriesButton = new Button(layout.bundle.getString("exchangecategories"));

                        exchangeCategoriesButton.setOnAction(event ->
                        {
                            AppUtils.showExchangeCategoriesSelector(null, ExchangeCategory.AccountType.CALENDAR, getScene().getWindow(),
                                    () -> exchangeCategoryFilter, text ->
                                    {
                                        exchangeCategoryFilter = text;

                                        return Unit.INSTANCE;
                                    }, () -> loadResults(this.query, this.layout));
                        });

                        toolBar.getItems().add(exchangeCategoriesButton);
                    }

                    // search only for future events
                    {
                        // Read each time results are shown; when set, items whose date is missing
                        // or not after the current moment are left out of the displayed list.
                        boolean onlyFutureEvents = PropertyUtils.getBooleanPropertyOrDefault("searchonlyfutureevents", false);
                        for (CalendarItem e : finalResults)
                        {
                            if (onlyFutureEvents &&
                                    (e.getDate(resultTimeZone) == null ||
                                            !e.getDate(resultTimeZone).after(new Date())))
                            {
                                continue;
                            }
                            resultItems.add(new SearchResultItem(e));
                        }
                    }

                    // Optional reversal turns the newest-first order into oldest-first.
                    if (PropertyUtils.getBooleanPropertyOrDefault("searchreverse", false))
                    {
                        Collections.reverse(resultItems);
                    }
                    resultList.setItems(new ObservableListWrapper<>(resultItems));
                }
                else
                {
                    // Shown only when the search and filters left no items at all; if the
                    // future-only option removes every item, an empty list is shown instead.
                    Label label = new Label(layout.bundle.getString("notfound"));
                    label.getStyleClass().add("emptylisthint");
                    label.setAlignment(Pos.CENTER);
                    borderPane.setCenter(label);
                }
            });
        });
    }

    /**
     * @param list list items
     * @return has exchange categories
     */
    private static boolean hasExchangeCategories(List<CalendarItem> list)
    {
        // Returns on the first SimpleEvent with non-blank categories; tasks and other items never
        // count.
        for (CalendarItem item : list)
        {
            if (item instanceof SimpleEvent && StringUtils.isNotBlank(((SimpleEvent) item).getExchangeCategories()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * @param list  list results
     * @return filtered list results
     */
    private List<CalendarItem> filterResults(List<CalendarItem> list)
    {
        // Works on a copy, so the caller's list is left unchanged even though entries are removed
        // through the iterator.
        list = new ArrayList<>(list);
        // filter calendars
        if (this.calendarData.getFilterCalendarKeys().size() > 0 && this.calendarData.calendarSelectionVisible)
        {
            // Calendar filtering applies only when some calendar keys are filtered and the
            // calendar selection is shown. An event is dropped when its calendar is unknown,
            // hidden or filtered, or when its account is known but hidden; items other than
            // SimpleEvent are kept.
            Iterator<CalendarItem> iter = list.iterator();
            while (iter.hasNext())
            {
                CalendarItem c = iter.next();
                if (c instanceof SimpleEvent)
                {
                    Calendar cal = calendarData.getCalendarOf((SimpleEvent) c);
                    if (cal != null && cal.isVisible() && !this.calendarData.isCalendarFiltered(cal))
                    {
                        // remove events of hidden accounts
                        Account acct = calendarData.getAccountOf((SimpleEvent) c);
                        if (acct != null && !acct.isVisible())
                        {
                            iter.remove();
                        }
                    }
                    else
                    {
                        iter.remove();
                    }
                }
            }
        }

        // An event survives only if it has categories and shares at least one decoded category
        // with the selection, so events without categories are removed, while non-event items are
        // kept.
        if (StringUtils.isNotBlank(this.exchangeCategoryFilter))
        {
            List<String> categories = MimeTypes.splitAndDecode(this.exchangeCategoryFilter);

            Iterator<CalendarItem> iter = list.iterator();
            while (iter.hasNext())
            {
                CalendarItem c = iter.next();
                if (c instanceof SimpleEvent)
                {
                    SimpleEvent simpleEvent = (SimpleEvent) c;

                    if (StringUtils.isNotBlank(simpleEvent.getExchangeCategories()) && containsAny(categories, MimeTypes.splitAndDecode(simpleEvent.getExchangeCategories())))
                    {
                        continue;
                    }

                    iter.remove();
                }
            }
        }

        return list;
    }

    /**
     * @param all  elements to look for
     * @param search  elements to search in
     * @return whether any element of all is contained in search
     */
    private static boolean containsAny(List<String> all, List<String> search)
    {
        // Stops at the first shared entry; an empty first list gives false.
        for (String s : all)
        {
            if (search.contains(s))
            {
                return true;
            }
        }

        return false;
    }


    @Override
    public void reloadData(TaskFilter... taskFilters)//NOPMD
    {

    }

    @Override
    public final String getXMLFilename()
    {
        return "/com/prilelia/desktop/controller/borderpane.fxml";
    }

    @Override
    public void calendarDataChanged()
    {
        // Rebuilds the list from the items currently shown rather than rerunning the search, so
        // newly matching events do not appear until the search is reloaded.
        final List<SearchResultItem> results = new ArrayList<>();

        // update results
        resultList.getItems().forEach(item ->
        {
            // Tasks and other non-event items are kept unchanged.
            if (!(item.event instanceof SimpleEvent))
            {
                results.add(item);
                return;
            }

            final SimpleEvent event = (SimpleEvent) item.event;
            // Each event is re-resolved from the calendar data, and events that no longer resolve
            // or are deleted drop out. A kept entry wraps the resolved object rather than the old
            // one.
            com.prilelia.desktop.model.db.Event e = this.calendarData.resolveEventTimes(event);
            if (e == null || e.isDeleted())
            {
                return;
            }

            // for recurring events check that the instance still exists on its day
            if (event.isRecurring())
            {
                // A recurring hit stays only if some event on its start day has the same pk or
                // names it as its original event.
                boolean found = false;
                for (SimpleEvent dayEvent : calendarData.getEventsForDay(calendarData.adjustDate(event.getStartTime())))
                {
                    if (dayEvent.pk == event.pk || dayEvent.getFkOrigEvent() == event.pk)
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    return;
                }
            }
            results.add(new SearchResultItem(e));
        });

        // The new list is built on the calling thread and handed to the FX thread for display.
        Platform.runLater(() ->
        {
            resultList.setItems(FXCollections.observableList(results));
        });
    }

    /**
     * Calendar availability changed, so the whole search runs again with the stored query and
     * layout, replacing the list.
     */
    @Override
    public void calendarDataFilterChanged()
    {
        // Available calendars changed. Reload search.
        loadResults(query, layout);
    }

    public void onTodayClicked()
    {
        // Passes the start of tomorrow, so with the descending order the first match is the latest
        // event starting before tomorrow.
        scrollToDate(this.calendarData.addDays(1, this.calendarData.getTodayStart()));
    }

    /**
     * Jumps to date.
     *
     * @param date Date to jump to.
     */
    public void onJumpToClicked(final Date date)
    {
        // Uses one day after the adjusted date, as for today, so events on the chosen day are
        // still before the limit.
        scrollToDate(this.calendarData.addDays(1, this.calendarData.adjustDate(date)));
    }


    /**
     * Scrolls listview to date.
     *
     * @param date date
     */
    private void scrollToDate(final Date date)
    {
        // Only SimpleEvent items are considered, and the first one starting before the date is
        // selected and scrolled into view. If none does, the selection and scroll position stay as
        // they are.
        int eventIndex = 0;
        for (int i = 0; i < resultList.getItems().size(); i++)
        {
            // find the event in list matching the given date
            SearchResultItem item = resultList.getItems().get(i);
            if (item.event instanceof SimpleEvent
                    && ((SimpleEvent) item.event).getStartTime().before(date))
            {
                eventIndex = i;
                // scroll to the found event
                resultList.getSelectionModel().select(eventIndex);
                resultList.scrollTo(eventIndex);
                break;
            }
        }
    }
}
