package com.prilelia.desktop.view.modularlayout;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * A part of the layout that splits its room, side by side or one above the other, between groups of parts.
 */
public class SplitContainer extends LayoutNode {
    public ModularLayoutView.Orientation orientation = ModularLayoutView.Orientation.HORIZONTAL;
    public final List<LayoutGroup> groups = new ArrayList<>();

    public SplitContainer(ModularLayoutView layoutView) {
        super(layoutView);
    }

    @Override
    public Node getNode() {
        return createSplitPane(false);
    }

    @Override
    public Node getExpandedNode() {
        return createSplitPane(true);
    }

    private SplitPane createSplitPane(boolean expanded) {
        SplitPane splitPane = new SplitPane();
        splitPane.setOrientation(orientation == ModularLayoutView.Orientation.HORIZONTAL ? Orientation.HORIZONTAL : Orientation.VERTICAL);
        for (LayoutGroup group : groups) {
            splitPane.getItems().add(createGroupNode(group, expanded));
            SplitPane.setResizableWithParent(splitPane.getItems().get(splitPane.getItems().size() - 1), group.weight <= 0);
        }
        double[] shares = shares();
        double position = 0;
        for (int i = 0; i < shares.length - 1; i++) {
            position += shares[i];
            splitPane.setDividerPosition(i, position);
        }
        for (SplitPane.Divider divider : splitPane.getDividers()) {
            divider.positionProperty().addListener((o, oldValue, newValue) -> {
                if (layoutView.saveSplitPaneChanges) {
                    takeWeights(splitPane.getDividerPositions());
                }
            });
        }
        return splitPane;
    }

    /** A group of one part shows it; a group of several shows them as tabs. */
    private Node createGroupNode(LayoutGroup group, boolean expanded) {
        if (group.nodes.size() == 1) {
            LayoutNode node = group.nodes.get(0);
            return expanded ? node.getExpandedNode() : node.getNode();
        }
        TabPane tabPane = new TabPane();
        for (LayoutNode node : group.nodes) {
            Tab tab = new Tab();
            tab.setClosable(false);
            tab.setContent(expanded ? node.getExpandedNode() : node.getNode());
            if (node instanceof ModuleLeaf) {
                Node view = ((ModuleLeaf<?>) node).view;
                if (view instanceof ModuleContent) {
                    tab.setText(((ModuleContent) view).getNodeName(layoutView.programSettings));
                }
                if (view instanceof TabGraphicModule) {
                    tab.graphicProperty().bind(((TabGraphicModule) view).getTabGraphicProperty());
                }
            }
            tabPane.getTabs().add(tab);
        }
        return tabPane;
    }

    /** Each group's share of the room: its weight, or an equal part of what the weighted groups leave. */
    private double[] shares() {
        double[] shares = new double[groups.size()];
        double weighted = 0;
        int unweighted = 0;
        for (LayoutGroup group : groups) {
            if (group.weight > 0) {
                weighted += group.weight;
            } else {
                unweighted++;
            }
        }
        double rest = unweighted > 0 ? Math.max(0, 1 - weighted) / unweighted : 0;
        double total = 0;
        for (int i = 0; i < shares.length; i++) {
            shares[i] = groups.get(i).weight > 0 ? groups.get(i).weight : rest;
            total += shares[i];
        }
        for (int i = 0; i < shares.length && total > 0; i++) {
            shares[i] /= total;
        }
        return shares;
    }

    /** Keeps the shares the user dragged the dividers to as the weights of the groups. */
    private void takeWeights(double[] dividerPositions) {
        double previous = 0;
        for (int i = 0; i < groups.size(); i++) {
            double end = i < dividerPositions.length ? dividerPositions[i] : 1;
            groups.get(i).weight = (float) (end - previous);
            previous = end;
        }
    }

    @Override
    public void clear() {
        groups.clear();
    }

    @Override
    public LayoutGroup addChild(LayoutNode child) {
        return insertChild(groups.size(), child);
    }

    @Override
    public LayoutGroup insertChild(int index, LayoutNode child) {
        child.setParent(this);
        List<LayoutNode> nodes = new ArrayList<>();
        nodes.add(child);
        LayoutGroup group = new LayoutGroup(layoutView, nodes, 0);
        groups.add(index, group);
        return group;
    }

    /**
     * Places the new part at the side of the target part: in the middle it is stacked with it; along this container's
     * direction it gets a group of its own beside the target's group; across it, the target and the new part share
     * the target's place in a container of the other direction.
     */
    void insertBeside(LayoutNode target, LayoutNode newNode, ModularLayoutView.Position position) {
        LayoutGroup group = groupOf(target);
        int groupIndex = groups.indexOf(group);
        boolean horizontal = orientation == ModularLayoutView.Orientation.HORIZONTAL;
        boolean before = position == ModularLayoutView.Position.LEFT || position == ModularLayoutView.Position.TOP;
        boolean alongThisDirection = horizontal
                ? position == ModularLayoutView.Position.LEFT || position == ModularLayoutView.Position.RIGHT
                : position == ModularLayoutView.Position.TOP || position == ModularLayoutView.Position.BOTTOM;
        if (position == ModularLayoutView.Position.CENTER) {
            newNode.setParent(this);
            group.nodes.add(group.nodes.indexOf(target) + 1, newNode);
        } else if (alongThisDirection) {
            insertChild(before ? groupIndex : groupIndex + 1, newNode);
        } else {
            SplitContainer split = new SplitContainer(layoutView);
            split.orientation = horizontal ? ModularLayoutView.Orientation.VERTICAL : ModularLayoutView.Orientation.HORIZONTAL;
            split.setParent(this);
            group.nodes.set(group.nodes.indexOf(target), split);
            if (before) {
                split.addChild(newNode);
                split.addChild(target);
            } else {
                split.addChild(target);
                split.addChild(newNode);
            }
        }
    }

    /** Takes the part out; a group left empty goes too. */
    void remove(LayoutNode node) {
        LayoutGroup group = groupOf(node);
        if (group != null) {
            group.nodes.remove(node);
            if (group.nodes.isEmpty()) {
                groups.remove(group);
            }
        }
    }

    private LayoutGroup groupOf(LayoutNode node) {
        for (LayoutGroup group : groups) {
            if (group.nodes.contains(node)) {
                return group;
            }
        }
        return null;
    }
}
