/*
 * Shows an agenda view in its own always-on-top window. showFloatingAgendaStage builds the stage
 * in the requested style, sets a white scene fill whose transparency comes from a stored setting
 * and persists the window bounds. Right-clicking the view hides its window and reopens it in the
 * other style, utility or transparent, saving that choice. Both static fields are shared across
 * instances and overwritten on each show.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.view.agenda.AgendaView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SingleAgendaFloatingView extends AgendaView {
	
	/**
	 * True when the current floating window uses the UTILITY style.
	 */
	public static boolean utilityStyle;
	public static Stage floatAgendaStage;
	
	public SingleAgendaFloatingView(CalendarDataManager calendarDataManager, CalendarActionsManager actionsListener, ObjectProperty<Date> selectedDate, NodeColorBinding nodeBinding, LayoutContext layoutContext) {
		super(selectedDate, layoutContext);
		
		setOnMouseClicked((MouseEvent event) -> {
            if (event.getButton() == MouseButton.SECONDARY) {
                ((Stage)anchorPane.getScene().getWindow()).hide();
                utilityStyle = !utilityStyle;
                // The stored flag is the inverse of utilityStyle: true means the transparent
                // style.
                PropertyUtils.setBooleanProperty("monthfloatpopupstagetransp", !utilityStyle);
                showFloatingAgendaStage(calendarDataManager, actionsListener, selectedDate, nodeBinding, layoutContext, utilityStyle ? StageStyle.UTILITY : StageStyle.TRANSPARENT);
            }
        });
	}
	
	public static void showFloatingAgendaStage(CalendarDataManager calendarDataManager, CalendarActionsManager actionsListener, ObjectProperty<Date> selectedDate, NodeColorBinding nodeBinding, LayoutContext layoutContext, StageStyle style) {
		utilityStyle = style == StageStyle.UTILITY;
		
		//Show agenda view in its own window
		floatAgendaStage = new Stage(style);
		floatAgendaStage.initOwner(null);
		floatAgendaStage.setTitle(layoutContext.bundle.getString("agenda"));
		// The view receives a new NodeColorBinding instead of the nodeBinding argument.
		Scene scene = new Scene(new SingleAgendaFloatingView(calendarDataManager, actionsListener, selectedDate, new NodeColorBinding(), layoutContext), 300, 200);
        // Alpha is (10 - setting) / 10: the default 5 gives 0.5, 10 gives fully transparent and 0
        // gives opaque white.
        scene.setFill(new Color(1, 1, 1, (10 - PropertyUtils.getIntegerProperty("agendafloatwindowtransp", 5).intValue()) / 10.0));
		DialogUtils.styleScene(scene);

		floatAgendaStage.setScene(scene);
		// Default bounds "-1;-1;300;200" match the 300x200 scene.
		PropertyUtils.bindStageBounds(floatAgendaStage, "agendafloatpopupstage", "-1;-1;300;200", 50, 50, false);
		// Closing the window records the floating agenda as switched off.
		floatAgendaStage.setOnCloseRequest(event -> PropertyUtils.setBooleanProperty("agendafloatwindow", false));
		floatAgendaStage.setFullScreen(false);
		floatAgendaStage.show();
		floatAgendaStage.setAlwaysOnTop(true);
	}

}
