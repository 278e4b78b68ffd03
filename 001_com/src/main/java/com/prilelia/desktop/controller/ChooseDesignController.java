/*
 * Shows two predefined layout thumbnails in a flow pane. Clicking one marks it selected, shows a
 * wait label and, after a short delay, rebuilds the main module of the controller's
 * ModularLayoutView with a fixed set of views, then switches to week view. initialize builds the
 * thumbnails, but the layout actions read the controller field, so setController must be called
 * before any thumbnail is clicked. Each action clears the main module first, so a second choice
 * replaces the layout instead of adding to it.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.view.modularlayout.LayoutGroup;
import com.prilelia.desktop.view.modularlayout.ModuleContent;
import com.prilelia.desktop.view.modularlayout.ModuleLeaf;
import com.prilelia.desktop.view.modularlayout.ModularLayoutView;
import com.prilelia.desktop.view.modularlayout.ModularLayoutView.Orientation;
import com.prilelia.desktop.view.modularlayout.SplitContainer;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public class ChooseDesignController implements Initializable {

    private Controller controller;

    public FlowPane flowPaneLayouts;

    private ResourceBundle resourceBundle;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Stored before the thumbnails are added, because addDesignThumbnail reads the bundle for
        // the wait label text.
        resourceBundle = resources;

        addDesignThumbnail("design1.png", event -> {
            ModularLayoutView layout = controller.modularLayout;
            try {
                layout.mainModule.clear();
                LayoutGroup calendarList = layout.mainModule.addChild(new ModuleLeaf<>(layout, "calendarList",
                        layout.viewsRegistry.createView("calendarList", null, new NodeColorBinding())));
                calendarList.weight = .25f;
                // Inserting at index 0 after calendarList was added leaves the order contactList,
                // calendarList, mainCalendarView, detailPane.
                layout.mainModule.insertChild(0, new ModuleLeaf<>(layout, "contactList",
                        layout.viewsRegistry.createView("contactList", null, new NodeColorBinding())));
                layout.mainModule.addChild(new ModuleLeaf<>(layout, "mainCalendarView",
                        layout.viewsRegistry.createView("mainCalendarView", null, new NodeColorBinding())));
                layout.mainModule.addChild(new ModuleLeaf<>(layout, "detailPane",
                        layout.viewsRegistry.createView("detailPane", null, new NodeColorBinding()))).weight = .35f;

                layout.showHierarchy(false);

                controller.onWeekView((ActionEvent) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        addDesignThumbnail("design2.png", event -> {
            ModularLayoutView layout = controller.modularLayout;
            try {
                layout.mainModule.clear();

                // Design two nests a vertical split container as the first column, holding
                // miniMonth above miniAgenda.
                SplitContainer leftCol = new SplitContainer(layout);
                LayoutGroup leftColParent = layout.mainModule.addChild(leftCol);
                leftColParent.weight = .25f;
                leftCol.orientation = Orientation.VERTICAL;

                ModuleLeaf<ModuleContent> miniMonth = new ModuleLeaf<>(layout, "miniMonth",
                        layout.viewsRegistry.createView("miniMonth", null, new NodeColorBinding()));
                miniMonth.content.getBaseSettings().color.setValue(Color.valueOf("#333333"));
                LayoutGroup miniMonthParent = leftCol.addChild(miniMonth);
                miniMonthParent.weight = .3f;

                ModuleLeaf<ModuleContent> miniAgenda = new ModuleLeaf<>(layout, "miniAgenda",
                        layout.viewsRegistry.createView("miniAgenda", null, new NodeColorBinding()));
                miniAgenda.content.getBaseSettings().color.setValue(Color.valueOf("#333333"));
                leftCol.addChild(miniAgenda);

                ModuleLeaf<ModuleContent> taskList = new ModuleLeaf<>(layout, "taskList",
                        layout.viewsRegistry.createView("taskList", null, new NodeColorBinding()));
                taskList.content.getBaseSettings().color.setValue(Color.valueOf("#333333"));
                LayoutGroup taskListParent = layout.mainModule.addChild(taskList);
                taskListParent.weight = .25f;

                layout.mainModule.addChild(new ModuleLeaf<>(layout, "mainCalendarView",
                        layout.viewsRegistry.createView("mainCalendarView", null, new NodeColorBinding())));
                layout.mainModule.addChild(new ModuleLeaf<>(layout, "detailPane",
                        layout.viewsRegistry.createView("detailPane", null, new NodeColorBinding()))).weight = .35f;

                // Each insert at index 3 lands before the one inserted just before it. Starting
                // from leftCol, taskList, mainCalendarView, detailPane, the final order is
                // leftCol, taskList, mainCalendarView, calendarList, templatesList, contactList,
                // detailPane.
                layout.mainModule.insertChild(3, new ModuleLeaf<>(layout, "contactList",
                        layout.viewsRegistry.createView("contactList", null, new NodeColorBinding())));
                layout.mainModule.insertChild(3, new ModuleLeaf<>(layout, "templatesList",
                        layout.viewsRegistry.createView("templatesList", null, new NodeColorBinding())));
                layout.mainModule.insertChild(3, new ModuleLeaf<>(layout, "calendarList",
                        layout.viewsRegistry.createView("calendarList", null, new NodeColorBinding())));

                layout.showHierarchy(false);

                controller.onWeekView((ActionEvent) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void addDesignThumbnail(String fileName, EventHandler<MouseEvent> handler) {
        Image image = new Image(ChooseDesignController.class.getResource("designs/"+fileName).toString());
        ImageView image1 = new ImageView(image);
        image1.setFitWidth(400);
        // Keeps the aspect ratio at a width of 400. An 800×600 image gives 400 / 800 × 600 = 300
        // in height.
        image1.setFitHeight(400 / image.getWidth() * image.getHeight());
        image1.setSmooth(true);

        Label waitLabel = new Label(resourceBundle.getString("pleasewait"));
        waitLabel.getStyleClass().add("pleasewait");
        waitLabel.setVisible(false);
        StackPane stackPane = new StackPane(image1, waitLabel);

        image1.setOnMouseClicked(event -> {
            // Removes the selection style from every thumbnail first, so only the clicked one
            // stays highlighted.
            flowPaneLayouts.getChildren().forEach(node -> node.getStyleClass().remove("image-selected"));

            stackPane.getStyleClass().add("image-selected");
            waitLabel.setVisible(true);
            // The 200 ms sleep runs off the FX thread, leaving that thread free to draw the wait
            // label. The layout rebuild and hiding the label then run on the FX thread through
            // runLater.
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                    Platform.runLater(() -> {
                        handler.handle(event);
                        waitLabel.setVisible(false);
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
        });

        flowPaneLayouts.getChildren().add(stackPane);
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }

    /**
     * Closes whichever window contains the thumbnails.
     */
    public void onClose(ActionEvent actionEvent) {
        flowPaneLayouts.getScene().getWindow().hide();
    }
}
