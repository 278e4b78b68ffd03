/*
 * Shows a Timerange as the text stored in the factory's bundle under the timerange's resource key.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.control.ListCell;

final class TimerangeListCell extends ListCell<Utils.Timerange> {
	private TimerangeCellFactory factory;

	TimerangeListCell(TimerangeCellFactory timerangeCellFactory) {
		super();
		this.factory = timerangeCellFactory;
	}

	@Override
	protected void updateItem(Utils.Timerange item, boolean empty) {
		super.updateItem(item, empty);
		Utils.Timerange oltr=item;
		boolean b=((boolean) (empty));
		TimerangeListCell th=this;
		// An empty cell keeps whatever text it had; getString throws MissingResourceException if
		// the key is not in the bundle.
		if (!b) {
			th.setText(th.factory.bundle.getString(oltr.getResourceBundleKey()));
		}

	}
}
