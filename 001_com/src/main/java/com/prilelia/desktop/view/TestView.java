/*
 * Test pane that loads the single-event FXML layout, gives it a red background and adds it as a
 * child. On each layout pass, every managed child is moved to a fixed offset and given a fixed
 * size, regardless of the pane's own size.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.persistency.CalendarDataManager;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

public class TestView extends Pane {

    private Node fxmlContent;

    public TestView(CalendarDataManager cal, Date day) {

        // If loading fails, the stack trace is printed and the pane stays empty, so layoutChildren
        // has nothing to place.
        try {
            //Load fxml content
            fxmlContent = FXMLLoader.load(getClass().getResource("/com/prilelia/desktop/controller/singleevent.fxml"));
            fxmlContent.setStyle("-fx-background-color: #FF0000;");
            this.getChildren().add(fxmlContent);
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void layoutChildren() {
        for(Node eventNode: getManagedChildren()) {
            // Translation is used instead of relocation, so each child's layoutX and layoutY are
            // left unchanged.
            eventNode.setTranslateX(50);
            eventNode.setTranslateY(150);
            eventNode.resize(100,100);
            // Let parent nodes lay out their own content again.
            if (eventNode instanceof Parent) {
                ((Parent)eventNode).requestLayout();
            }
        }
    }

}
