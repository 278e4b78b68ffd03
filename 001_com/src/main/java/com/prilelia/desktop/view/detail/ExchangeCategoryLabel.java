/*
 * Label showing a category name whose color comes from the stored category that has the same
 * account id and name. When a match is found, its color is passed through the CSS variable
 * -category-color. The detail-exchange-category style class is added in every case.
 */
package com.prilelia.desktop.view.detail;

import com.prilelia.common.exchange.ExchangeCalendarSyncManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.ExchangeCategory;
import com.prilelia.desktop.persistency.ObservableDbList;

import java.util.Optional;

import javafx.scene.control.Label;

import org.apache.commons.lang.StringUtils;

/**
 * Colors an exchange category label according to the exchange mapping.
 *
 */
public class ExchangeCategoryLabel extends Label {

	public ExchangeCategoryLabel(String name, int fkAccount) {
		super(name);
		
		ObservableDbList categoriesList = ExchangeCalendarSyncManager.Companion.getExchangeCategories();
		// If several stored categories share the account and name, any one of them may be picked.
		Optional foundCategory = categoriesList.getItems().stream().filter(k -> {
			return ((ExchangeCategory) k).getFkAccount() == fkAccount
					&& StringUtils.equals(((ExchangeCategory) k).getName(), name);
		}).findAny();
		
		if (foundCategory.isPresent()) {
			int color = EventDisplayHelper.getExchangeCategoryColor((ExchangeCategory) foundCategory.get());
			// The color is converted to hex for the inline style. An unmatched name gets no inline
			// style, so only the style class applies.
			this.setStyle("-category-color: #" + DialogUtils.colorToHex(color) + ";");
		}
		this.getStyleClass().add("detail-exchange-category");
	}
	
}
