/*
 * VBox that wraps each node registered through setScrollPaneNode in its own scroll pane when the
 * children's preferred heights no longer fit. Each scroll pane is capped at a third of the box
 * height, and the nodes are unwrapped once everything fits again. The swap happens inside
 * layoutChildren, before the normal VBox layout runs.
 */
package com.prilelia.desktop.view.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

public class VBoxWithScrollPanes extends VBox {
    private List<Node> wrappedNodes = new ArrayList<>();
    private List<ScrollPane> scrollPanes = new ArrayList<>();
    private boolean isWrapped;

    public VBoxWithScrollPanes() {
        super();
        setMinHeight(0);
    }

    @Override
    protected void layoutChildren() {
        // calculate container height
        double containerHeight = 0;
        for (Node child: getChildren()) {
            if (child instanceof ScrollPane) {
                // A wrapped child is measured by its content's preferred height, so the total is
                // the unwrapped size in both states and wrapping and unwrapping use the same
                // measure.
                containerHeight += ((ScrollPane) child).getContent().prefHeight(getWidth());
            } else {
                containerHeight += child.prefHeight(getWidth());
            }
        }

        if (containerHeight > getHeight()) {
            // wrap into scroll pane
            if (!isWrapped) {
                // TODO cache nodes better, do not create scrollpanes every time
                for (Node wrappedNode : wrappedNodes) {
                    ScrollPane scrollPane = new ScrollPane(wrappedNode);
                    scrollPane.setFitToWidth(true);
                    // For example, in a 300-pixel box whose children want 200 and 150, the total
                    // is 350, so each wrapped pane is limited to 100.
                    scrollPane.setMaxHeight(getHeight() / 3);
                    Insets margins = VBox.getMargin(wrappedNode);
                    if (margins != null) {
                        VBox.setMargin(scrollPane, new Insets(margins.getTop(), margins.getRight(), margins.getBottom(), margins.getLeft()));
                    }

                    // set ScrollPane instead of node
                    int nodeIndex = getChildren().indexOf(wrappedNode);
                    if (nodeIndex >= 0) {
                        getChildren().set(nodeIndex, scrollPane);
                        scrollPanes.add(scrollPane);
                    } else {
                        Logger.getGlobal().severe("Node not found in detail view!");
                    }
                }
                isWrapped = true;
                // Children changed during this layout pass, so another pass is queued to lay out
                // the new scroll panes.
                Platform.runLater(this::requestLayout);
            }
        } else {
            if (isWrapped) {
                for (ScrollPane scrollPane: scrollPanes) {
                    getChildren().set(getChildren().indexOf(scrollPane), scrollPane.getContent());
                }
                scrollPanes.clear();
                isWrapped = false;
            }
        }

        super.layoutChildren();
    }

    public void setScrollPaneNode(Node node, boolean adjustToContent) {
        if (adjustToContent) {
            // Registration only takes effect the next time wrapping happens. Nodes already wrapped
            // stay wrapped until the content fits.
            wrappedNodes.add(node);
        } else {
            wrappedNodes.remove(node);
        }
    }

}
