package com.prilelia.desktop.view.modularlayout;

import java.util.List;

/**
 * One area of a split container: its parts are stacked as tabs. The weight is the area's share of the container
 * (0: an equal share of what the weighted areas leave).
 */
public class LayoutGroup {
    final ModularLayoutView layoutView;
    public final List<LayoutNode> nodes;
    public float weight;

    public LayoutGroup(ModularLayoutView layoutView, List<LayoutNode> nodes, float weight) {
        this.layoutView = layoutView;
        this.nodes = nodes;
        this.weight = weight;
    }
}
