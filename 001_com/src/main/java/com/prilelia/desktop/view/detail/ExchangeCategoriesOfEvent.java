/*
 * Flow pane with 5-pixel gaps that shows one colored label per category decoded from the event's
 * category string. refresh can be called again to rebuild the labels for new data.
 */
package com.prilelia.desktop.view.detail;

import com.prilelia.common.formatting.MimeTypes;
import com.prilelia.desktop.model.db.ExchangeCategoriesProvider;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;

/**
 * Layout that shows all exchange categories of an event as a
 * colored label.
 *
 */
public class ExchangeCategoriesOfEvent extends FlowPane {

	private LayoutContext resources;
	private boolean showNoCategoryHint;

	public ExchangeCategoriesOfEvent(ExchangeCategoriesProvider event, int calendarAccountId, LayoutContext resources, boolean showNoCategoryHint) {
		super(5, 5);
		this.resources = resources;
		this.showNoCategoryHint = showNoCategoryHint;
		this.refresh(event, calendarAccountId);
	}
	
	public void refresh(ExchangeCategoriesProvider event, int calendarAccountId) {
		List<String> categoryNames = MimeTypes.splitAndDecode(event.getExchangeCategories());
		// The pane is cleared first, so repeated refreshes replace the labels and do not add
		// duplicates.
		this.getChildren().clear();
		for (String categoryName : categoryNames) {
			this.getChildren().add(new ExchangeCategoryLabel(categoryName, calendarAccountId));
		}
		// The localized hint is added only when the flag is set and the decoded list produced no
		// labels. This is the only place the resources are used.
		if (this.showNoCategoryHint && this.getChildren().size() == 0) {
			this.getChildren().add(new Label(this.resources.bundle.getString("nocategoriesselected")));
		}
	}	
	
}
