package com.prilelia.desktop.foundation;

import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ResourceBundle;
import java.util.Set;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A calendar filter with a label that warns about filtered calendars automatically.
 */
public class Utils$CalendarFilterNode extends VBox {
	
	private final Redrawable refresher;

	/**
	 * Creates a new calendar filter that shows information about filtered calendars.
	 * 
	 * @param bundle
	 * @param context
	 * @param key The key to use for serializing the filtered calendars
	 */
	public Utils$CalendarFilterNode(final ResourceBundle bundle, final LayoutContext context, final String key) {
		super(5);
		
		this.getChildren().add(Utils.labeledCalendarCheckComboBox(
				bundle.getString("calendars"),
				context.database.getVisibleCalendars(), key, true));

			final Label label = new Label();
			
			label.getStyleClass().add("warnfilteredcalendars");
			
			this.getChildren().add(label);

			refresher = () -> {
				Set<Integer> ids = PropertyUtils.getIntegerSetProperty(key, "");

				if (ids.size() > 0) {
					label.setText(ContactTextUtils.formatMessage(
							bundle.getString("calendarshidden"), 
							ids.size()));
				} else {
					label.setText("");
				}
			};

			PropertyUtils.registerRedrawableForKeys(refresher, new String[] {key});

			refresher.redraw();
	}

}
