/*
 * Supplies the search result list with its cells. Each call creates a new SearchResultCell that
 * keeps a reference back to this factory, and through it the cell reaches the owning view's
 * actions manager and result list and the shared layout context.
 */
package com.prilelia.desktop.view.search;

import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

final class SearchCellFactory implements Callback<ListView<SearchResultItem>, ListCell<SearchResultItem>>
{
    /**
     * Search view
     */
    final SearchView view;

    /**
     * Layout context
     */
    final LayoutContext layout;

    SearchCellFactory(SearchView view, LayoutContext layout)
    {
        this.view = view;
        this.layout = layout;
    }

    @Override
    public final ListCell<SearchResultItem> call(ListView<SearchResultItem> list)
    {
        return new SearchResultCell(this);
    }
}
