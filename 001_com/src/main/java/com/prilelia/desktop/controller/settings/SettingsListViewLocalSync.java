/*
 * Builds a settings pane whose only content is a section header titled from the bundle's
 * "localsync" key; no setting rows are added beneath it.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ResourceBundle;

public class SettingsListViewLocalSync extends BasePaneRowsVBox {

	public SettingsListViewLocalSync(LayoutContext context) {
		super(context.bundle);
		final ResourceBundle bundle = context.bundle;

		paneRows.addSectionHeader(bundle.getString("localsync"));
  	
	}

}
