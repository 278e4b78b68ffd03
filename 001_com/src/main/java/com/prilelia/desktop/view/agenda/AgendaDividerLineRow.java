/*
 * Builds a full-width row holding one horizontal divider line. The line's stroke width and color
 * come from the agenda settings, with a default width of 2 and the ARGB default given below.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.persistency.PropertyUtils;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Line;

public class AgendaDividerLineRow extends HBox {

	public AgendaDividerLineRow() {

		var stack = new StackPane();
		stack.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(stack);
		HBox.setHgrow(stack, Priority.ALWAYS);

		var divider = new Line(0,0, stack.getWidth(),0);
		divider.setStrokeWidth(PropertyUtils.getIntegerProperty("agendaseplinedayswidth", 2));
		divider.setManaged(false);
		// default color: opaque black (ARGB)
		divider.setStroke(DialogUtils.toColor(PropertyUtils.getColorProperty(
				"agendaseplinedayscolor", -16777216)));
		divider.getStyleClass().add("line");
		// The line is unmanaged, so it never sizes the stack; these bindings keep it vertically
		// centered and as wide as the stack whenever the stack resizes.
		divider.startYProperty().bind(stack.heightProperty().divide(2));
		divider.endYProperty().bind(divider.startYProperty());
		divider.endXProperty().bind(stack.widthProperty());
		stack.getChildren().add(divider);

		stack.setPrefHeight(stack.getWidth() + 32);
		setAlignment(Pos.CENTER_LEFT);
	}
}
