/*
 * Children added through getChildren go into an inner VBox, so snapShot can swap that whole box
 * for one image of it. After the swap the real content is off the scene, but getChildren still
 * edits the hidden box.
 */
package com.prilelia.desktop.view;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * A VBox whose content can be replaced by a snapshot image of itself.
 */
public class CachedVBox extends VBox {

    private final VBox contentBox = new VBox();

    public CachedVBox() {
        super.getChildren().setAll(contentBox);
    }

    @Override
    public ObservableList<Node> getChildren() {
        return contentBox.getChildren();
    }

    public void snapShot() {
        SnapshotParameters parameters = new SnapshotParameters();
        // A transparent fill keeps the parts the content does not paint see-through in the image.
        parameters.setFill(Color.TRANSPARENT);
        WritableImage wi = contentBox.snapshot(parameters, null);
        super.getChildren().setAll(new ImageView(wi));
    }

}
