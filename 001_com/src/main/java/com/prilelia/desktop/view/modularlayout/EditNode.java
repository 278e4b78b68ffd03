/*
 * Editing tile for a layout module that shows the module's name and optional hint, colors itself
 * from a color picker, draws a drop-zone highlight over part of its area and forwards remove
 * requests to a listener. Its layout comes from the FXML resource named by getXMLFilename.
 * highlightArea and clearHighlight share one highlight rectangle, so at most one is shown at a
 * time.
 */
package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.view.custom.BasePane;

import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

public class EditNode extends BasePane {

    public Label label;
    public Label labelHint;
    public Button buttonRemove;
    public ColorPicker colorPicker;
    private Rectangle highlightRectangle;
    /**
     * Optional; onRemove does nothing while it is null.
     */
    public RemoveListener removeListener;

    public EditNode(ModuleContent moduleContent, LayoutContext layoutContext) {
        super(layoutContext.bundle);
        // label and colorPicker are read right after super, so the base constructor must already
        // have set them.
        this.label.setText(moduleContent.getNodeName(layoutContext));
        Color color = colorPicker.valueProperty().getValue();
        DialogUtils.setNodeColor(this, color);
        // Recolors the node on every picker change, after the initial color is applied above.
        colorPicker.valueProperty().addListener((observable, oldValue, newValue) -> DialogUtils.setNodeColor(this, newValue));

        if (moduleContent instanceof ModuleHintProvider) {
            ModuleHintProvider moduleHintProvider = (ModuleHintProvider) moduleContent;
            this.labelHint.setVisible(true);
            this.labelHint.setText(moduleHintProvider.getHint(layoutContext));
        }
    }

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/editnode.fxml";
    }

    /**
     * Sizes come from the current width and height: on a 200 by 100 pane, LEFT gives a 100 by 100
     * rectangle pinned top-left and BOTTOM a 200 by 50 one pinned to the bottom edge.
     */
    public void highlightArea(ModularLayoutView.Position position) {
        clearHighlight();
        Rectangle rectangle=null;
        switch (position) {
            case LEFT:
                rectangle = new Rectangle(getWidth()*0.5, getHeight());
                AnchorPane.setTopAnchor(rectangle, 0.0);
                AnchorPane.setLeftAnchor(rectangle, 0.0);
                break;
            case TOP:
                rectangle = new Rectangle(getWidth(), getHeight()*0.5);
                AnchorPane.setTopAnchor(rectangle, 0.0);
                AnchorPane.setLeftAnchor(rectangle, 0.0);
                break;
            case RIGHT:
                rectangle = new Rectangle(getWidth()*0.5, getHeight());
                AnchorPane.setTopAnchor(rectangle, 0.0);
                AnchorPane.setRightAnchor(rectangle, 0.0);
                break;
            case BOTTOM:
                rectangle = new Rectangle(getWidth(), getHeight()*0.5);
                AnchorPane.setBottomAnchor(rectangle, 0.0);
                AnchorPane.setLeftAnchor(rectangle, 0.0);
                break;
            case CENTER:
                rectangle = new Rectangle(getWidth(), getHeight());
                AnchorPane.setTopAnchor(rectangle, 0.0);
                AnchorPane.setLeftAnchor(rectangle, 0.0);
                AnchorPane.setRightAnchor(rectangle, 0.0);
                AnchorPane.setBottomAnchor(rectangle, 0.0);
                break;
        }
        getChildren().add(rectangle);
        rectangle.setFill(Color.color(0,0,0,0.4));
        rectangle.getStyleClass().add("selection-rectangle");
        // An inside stroke keeps the 2-pixel border within the rectangle's bounds; a single dash
        // value gives dashes and gaps of 10 each.
        rectangle.setStrokeType(StrokeType.INSIDE);
        rectangle.setStrokeWidth(2);
        rectangle.getStrokeDashArray().addAll(10d);
        rectangle.setArcHeight(10);
        rectangle.setArcWidth(10);
        // Remembered so clearHighlight can remove it later.
        highlightRectangle = rectangle;

    }

    public void clearHighlight() {
        if (highlightRectangle != null) {
            getChildren().remove(highlightRectangle);
            highlightRectangle = null;
        }
    }

    public void onRemove() {
        if (removeListener != null) {
            removeListener.onRemove();
        }
    }

}
