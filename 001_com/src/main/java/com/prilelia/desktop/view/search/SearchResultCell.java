/*
 * Renders one search hit inside the result list, building a fresh preview on every update.
 * Calendar events go through the shared event view factory with the agenda title font, tasks
 * become task list entries tied to their account, and any other item type shows nothing.
 */
package com.prilelia.desktop.view.search;

import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.TextEventViewFactory;
import com.prilelia.desktop.view.tasks.TaskListEntry;

import javafx.scene.control.Control;
import javafx.scene.control.ListCell;
import javafx.scene.text.Font;

final class SearchResultCell extends ListCell<SearchResultItem>
{
    /**
     * Gives the cell access to the view's actions manager and result list and to the layout
     * context.
     */
    private SearchCellFactory factory;

    SearchResultCell(SearchCellFactory factory)
    {
        this.factory = factory;
    }

    @Override
    protected final void updateItem(SearchResultItem item, boolean empty)
    {
        super.updateItem(item, empty);
        // Cells are recycled between items, so clearing first keeps an empty cell or an unknown
        // item type from showing a previous item's preview.
        setGraphic(null);
        // load listview item preview
        if (!empty)
        {
            CalendarItem c = item.event;
            if (c instanceof SimpleEvent)
            {
                // calendar entry
                SimpleEvent event = (SimpleEvent) c;
                Font titleFont = PropertyUtils.getFontProperty("agendafonttitle", "14:0");
                setGraphic(TextEventViewFactory.createEventView(event, this.factory.view.calendarActionsManager, null, null, titleFont, this.factory.layout));
            }
            else if (c instanceof GTasksTask)
            {
                // task entry
                TaskListEntry taskEntry = new TaskListEntry((TaskItem) c, false, this.factory.layout, null, true, true, false, false, 0, this.factory.layout.database.getNetworkService().getAccountForTask((TaskItem) c), true);
                setGraphic(taskEntry);
            }
        }
        // bind the cell width for word wrapping
        this.prefWidthProperty().bind(this.factory.view.resultList.widthProperty().subtract(2));
        // Capping the maximum width at the preferred width keeps the cell from growing past the
        // list, so long preview text wraps.
        this.setMaxWidth(Control.USE_PREF_SIZE);
    }
}
