/*
 * Pane holding one ImageView plus, while selected, a black border rectangle as a second child. The
 * image methods delegate to the inner ImageView, so the view can be configured like an ImageView
 * while the pane supplies the size used for the border.
 */
package com.prilelia.desktop.view;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class SelectableImageView extends Pane {

	private ImageView imageView;
	/**
	 * Updated at once, while the border changes later on the FX thread, so the two can briefly
	 * disagree.
	 */
	private boolean selected;
	
	public SelectableImageView(Image image) {
		imageView = new ImageView(image);
		getChildren().add(imageView);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean enabled) {
		this.selected = enabled;
		// Width and height are read when the deferred task runs, and the border is not resized if
		// the pane changes size afterwards.
		Platform.runLater(() -> {
            if (enabled) {
                // Example: a 100x80 pane gives a 98x78 rectangle at (1,1); the 2-pixel stroke
                // centred on that outline spans 0 to 100 horizontally.
                Rectangle selectionBorder = new Rectangle(1, 1, getWidth()-2, getHeight()-2);
                selectionBorder.setFill(Color.TRANSPARENT);
                selectionBorder.setStroke(Color.BLACK);
                selectionBorder.setStrokeWidth(2);
                // The size check stops repeated setSelected(true) calls from stacking borders;
                // removal assumes the border is the only child after the ImageView at index 1.
                if (getChildren().size() == 1) {
                    getChildren().add(selectionBorder);
                }
            } else {
                if (getChildren().size() > 1) {
                    getChildren().remove(1);
                }
            }
        });
	}
	
	public void setImage(Image image) {
		imageView.setImage(image);
	}

	public Image getImage() {
		return imageView.getImage();
	}

	public ObjectProperty<Image> imageProperty() {
		return imageView.imageProperty();
	}

	public void setX(double value) {
		imageView.setX(value);
	}

	public double getX() {
		return imageView.getX();
	}

	public DoubleProperty xProperty() {
		return imageView.xProperty();
	}

	public void setY(double value) {
		imageView.setY(value);
	}

	public double getY() {
		return imageView.getY();
	}

	public DoubleProperty yProperty() {
		return imageView.yProperty();
	}

	public void setFitWidth(double value) {
		imageView.setFitWidth(value);
	}

	public double getFitWidth() {
		return imageView.getFitWidth();
	}

	public DoubleProperty fitWidthProperty() {
		return imageView.fitWidthProperty();
	}

	public void setFitHeight(double value) {
		imageView.setFitHeight(value);
	}

	public double getFitHeight() {
		return imageView.getFitHeight();
	}

	public DoubleProperty fitHeightProperty() {
		return imageView.fitHeightProperty();
	}

	public void setPreserveRatio(boolean value) {
		imageView.setPreserveRatio(value);
	}

	public boolean isPreserveRatio() {
		return imageView.isPreserveRatio();
	}

	public BooleanProperty preserveRatioProperty() {
		return imageView.preserveRatioProperty();
	}

	public void setSmooth(boolean value) {
		imageView.setSmooth(value);
	}

	public boolean isSmooth() {
		return imageView.isSmooth();
	}

	public BooleanProperty smoothProperty() {
		return imageView.smoothProperty();
	}

	public void setViewport(Rectangle2D value) {
		imageView.setViewport(value);
	}

	public Rectangle2D getViewport() {
		return imageView.getViewport();
	}

	public ObjectProperty<Rectangle2D> viewportProperty() {
		return imageView.viewportProperty();
	}
	
}
