/*
 * Hosts a layout tree rooted at mainModule: SplitContainer nodes hold LayoutGroups, each with a
 * weight, and ModuleLeaf nodes wrap one view of a registered kind. Toggling editMode shows either
 * the expanded or the plain node of the tree, and switching it off saves the tree. Saving converts
 * the tree into ModularLayoutNode and ModularLayoutStack models linked through two join tables and
 * runs LayoutSaveTask in a transaction. Loading reads the layout named root, follows the same join
 * tables and rebuilds the tree. usedUniqueViews tracks standalone kinds present in the tree, so
 * their toolbar buttons are disabled.
 */
package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.ModularLayout;
import com.prilelia.desktop.model.db.ModularLayoutNode;
import com.prilelia.desktop.model.db.ModularLayoutStack;
import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.view.custom.ModuleBasePane;
import com.sun.javafx.collections.ObservableSetWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.lang.StringUtils;

/**
 * Modular layout
 */
public class ModularLayoutView extends AnchorPane {

    /**
     * Clipboard key for drags from the toolbar buttons; the payload put under it is the dragged
     * view's node name.
     */
    static DataFormat moduleDataFormat = new DataFormat("application/prilelia-module");

    public SimpleBooleanProperty editMode = new SimpleBooleanProperty();

    /**
     * Set each time a toolbar button drag starts, holding a new leaf built for that drag.
     */
    ModuleLeaf draggedModule;

    /**
     * Released through clearHighlightedNode, which clears the highlight before dropping the
     * reference.
     */
    EditNode highlightedNode;

    // modules available for dropping into area
    public ModuleRegistry viewsRegistry = new ModuleRegistry();

    // list of unique views currently in use
    public ObservableSet<String> usedUniqueViews = new ObservableSetWrapper<String>(new HashSet<String>());

    /**
     * Passed to getNodeName when a drag starts; it stays null until setProgramSettings is called.
     */
    LayoutContext programSettings;

    public boolean saveSplitPaneChanges = false;

    /**
     * Root of the layout tree; loadLayoutFromDatabase replaces it with the tree rebuilt from the
     * database.
     */
    public LayoutNode mainModule = new SplitContainer(this);
    /**
     * Name under which the layout row is saved; loadLayoutFromDatabase queries the literal "root",
     * which equals this value.
     */
    public final String moduleName = "root";

    public ModularLayoutView() {
        // The lambda parameter shadows the field and holds the new value. Every change redraws the
        // tree, but only leaving edit mode saves it.
        editMode.addListener((o, oldVal, editMode) -> {
            showHierarchy(editMode);

            if (!editMode) {
                saveLayoutIntoDatabase();
            }
        });
    }

    /**
     * Puts the expanded tree (edit mode) or the plain tree into this pane. If that fails with a
     * NullPointerException, it clears mainModule and builds a default layout from four registry
     * views, then calls itself again. In that default, the calendarList group gets weight 0.25f,
     * the detailPane group gets 0.35f, and contactList is inserted at index 0.
     */
    public void showHierarchy(boolean editMode) {
        Node node;

        if (editMode) {
            node = mainModule.getExpandedNode();
        } else {
            node = mainModule.getNode();
        }

        try {
            // JavaFX child lists reject null, so a missing node from mainModule surfaces here as a
            // NullPointerException and triggers the default-layout branch.
            getChildren().setAll(node);
        } catch (NullPointerException ex) {
            ex.printStackTrace();

            try {
                mainModule.clear();

                LayoutGroup layoutGroup1 = mainModule.addChild(new ModuleLeaf(this, "calendarList",
                        viewsRegistry.createView("calendarList", null, new NodeColorBinding())));
                layoutGroup1.weight = 0.25f;
                mainModule.insertChild(0, new ModuleLeaf(this, "contactList",
                        viewsRegistry.createView("contactList", null, new NodeColorBinding())));
                mainModule.addChild(new ModuleLeaf(this, "mainCalendarView",
                        viewsRegistry.createView("mainCalendarView", null, new NodeColorBinding())));
                LayoutGroup layoutGroup3 = mainModule.addChild(new ModuleLeaf(this, "detailPane",
                        viewsRegistry.createView("detailPane", null, new NodeColorBinding())));
                layoutGroup3.weight = 0.35f;

                showHierarchy(editMode);
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            // The recursive call has already shown and anchored its own node, so the anchoring
            // below must not run for the stale node.
            return;
        }

        // Anchoring all four sides at 0 stretches the tree to fill the whole pane.
        setLeftAnchor(node, 0d);
        setTopAnchor(node, 0d);
        setRightAnchor(node, 0d);
        setBottomAnchor(node, 0d);
    }

    public void setProgramSettings(LayoutContext programSettings) {
        this.programSettings = programSettings;
    }

    // generate buttons that can be dragged into the view
    public void createDragDropButtonsForViewRegistryIn(ToolBar toolbar) {
        // One button per registered id, added in the registry's order, labelled from registry
        // labels.
        for (String id : viewsRegistry.order) {
            ModuleFactory moduleFactory = viewsRegistry.factories.get(id);

            Button button = new Button(viewsRegistry.labels.get(id));
            // Each drag builds a new view from the factory, so the dragged module never shares a
            // view with one already in the layout. The drag image is a 200 by 100 picture of the
            // node name.
            button.setOnDragDetected((MouseEvent event) -> {
                Dragboard db = button.startDragAndDrop(TransferMode.ANY);

                Node view = moduleFactory.createView("", new NodeColorBinding());
                draggedModule = new ModuleLeaf<>(this, id, view);

                // The cast requires every factory view to implement ModuleContent.
                String nodeName = ((ModuleContent) view).getNodeName(programSettings);
                db.setDragView(DialogUtils.createDragImage(nodeName, 200, 100));

                ClipboardContent content = new ClipboardContent();
                content.put(moduleDataFormat, nodeName);
                db.setContent(content);

                event.consume();
            });

            // Every button adds its own listener to the shared set, and on any set change the
            // button re-checks its own id. Its disabled state therefore follows the set only from
            // the first change onward.
            usedUniqueViews.addListener((SetChangeListener.Change<? extends String> change) -> {
                button.setDisable(usedUniqueViews.contains(id));
            });

            toolbar.getItems().add(button);
        }
    }

    /**
     * A one-element array acts as the mutable result slot the visitor writes into. The walk starts
     * at this pane, and only exact class matches count.
     */
    public boolean containsModuleType(Class<? extends ModuleBasePane> cls) {
        boolean[] flag = new boolean[1];

        Utils.forEachNode(this, new ClassMatchFlagVisitor(this, cls, flag));

        return flag[0];
    }

    /**
     * Returns whichever match the visitor recorded last, or null when none is found; the cast to T
     * is unchecked.
     */
    public <T extends ModuleBasePane> T getModuleType(Class<T> cls) {
        Object[] foundModules = new Object[1];

        Utils.forEachNode(this, new ModuleFinderVisitor(this, cls, foundModules));

        return (T) foundModules[0];
    }

    // get visible module pane
    public <T extends ModuleBasePane> T getVisibleModuleType(Class<T> cls) {
        // The result comes from VisibleModuleFinderVisitor and is null when it records no match.
        Object[] foundModules = new Object[1];

        Utils.forEachNode(this, new VisibleModuleFinderVisitor(this, cls, foundModules));

        return (T) foundModules[0];
    }

    public void loadSplitPanePositionsFromDatabase() {
        for (Node node : getChildren()) {

        }
    }

    /**
     * Follows the first node of the first group downward through nested SplitContainers. Returns
     * the first ModuleLeaf found, or null when a first group is empty or its first node is neither
     * type. For groups [split[[leafA, leafB]], [leafC]], the result is leafA, and leafC is never
     * examined.
     */
    ModuleLeaf<?> findFirstLeafModule(List<LayoutGroup> layoutGroups) {
        while (layoutGroups.size() > 0) {
            LayoutGroup nodes = layoutGroups.get(0);
            if (nodes.nodes.size() > 0) {
                LayoutNode firstChild = nodes.nodes.get(0);

                if (firstChild instanceof ModuleLeaf)
                    return (ModuleLeaf<?>) firstChild;

                if (firstChild instanceof SplitContainer)
                    layoutGroups = ((SplitContainer) firstChild).groups;
                else
                    break;
            }
            else
                break;
        }

        return null;
    }

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    enum Position {
        LEFT, TOP, RIGHT, BOTTOM, CENTER
    }

    public static final String ERROR_NODE_ID = "error";

    /**
     * Leaves backed by a saved row only rewrite that row, and only when the settings string
     * changed. If the binding holds no node yet, a full layout save is queued on the FX thread
     * instead.
     */
    public void saveSettingsOfNode(ModuleContent module) {
        ModularLayoutNode node = module.getBaseSettings().node;

        if (node != null) {
            String leafSetting = module.getSettingsString();

            // StringUtils.equals treats two nulls as equal and null as unequal to any string, so a
            // null-to-value change is still saved.
            if (!StringUtils.equals(leafSetting, node.getLeafSettings())) {
                node.setLeafSettings(leafSetting);

                Database.getInstance().save(node);
            }
        } else {
            // node is not yet saved

            Platform.runLater(this::saveLayoutIntoDatabase);
        }
    }

    // save layout into database
    public synchronized void saveLayoutIntoDatabase() {
        // Synchronized on this view, the same lock as loadLayoutFromDatabase.
        Database.getInstance().runInTransaction(new LayoutSaveTask(this));
    }

    // write module tree into database node
    void writeModuleToNode(LayoutNode module, ModularLayoutNode node) {
        // A SplitContainer sets orientation and a new stack list that writeStacksToNode fills. A
        // ModuleLeaf sets kind, settings and, when a color binding exists, the color as an int.
        // Any other type leaves the node with its defaults.
        if (module instanceof SplitContainer) {
            SplitContainer split = (SplitContainer) module;

            node.horizontalOrientation = split.orientation == Orientation.HORIZONTAL;
            node._stackList = new ArrayList<>();

            writeStacksToNode(split.groups, node);
        }

        if (module instanceof ModuleLeaf) {
            ModuleLeaf leaf = (ModuleLeaf) module;

            node.leafNodeId = leaf.kind;
            node.leafSettings = ((ModuleContent) leaf.view).getSettingsString();

            NodeColorBinding baseSettings = ((ModuleContent) leaf.view).getBaseSettings();
            if (baseSettings != null)
                node.baseColor = DialogUtils.colorToInt(baseSettings.color.getValue());
        }
    }

    /**
     * Each group becomes one stack, in group order, with the group weight stored as tabSize. Its
     * children are converted recursively, keeping their order. node._stackList must already be a
     * list.
     */
    private void writeStacksToNode(List<LayoutGroup> groups, ModularLayoutNode node) {
        for (LayoutGroup group : groups) {
            ModularLayoutStack stack = new ModularLayoutStack();
            stack.tabSize = group.weight;
            stack._nodes = new ArrayList<>();

            for (LayoutNode child : group.nodes) {
                ModularLayoutNode childNode = new ModularLayoutNode();
                writeModuleToNode(child, childNode);
                stack._nodes.add(childNode);
            }

            node._stackList.add(stack);
        }
    }

    /**
     * Returns false when there is no layout named root or its root node row is missing; in that
     * case mainModule is left unchanged. Otherwise it loads the whole stack and node graph, builds
     * modules, installs the new tree and shows it. It returns false if showing throws.
     * updateUsedUniqueViews runs in both outcomes.
     */
    public synchronized boolean loadLayoutFromDatabase() {
        Logger.getGlobal().info("loadLayoutFromDatabase1");
        ModularLayout layout = Database.getInstance().selectFirst(ModularLayout.class, "name=?", Collections.singletonList("root"));
        if (layout == null)
            return false;

        Logger.getGlobal().info("loadLayoutFromDatabase2");
        layout._rootNode = Database.getInstance().findByPk(layout.getRootnode_pk(), ModularLayoutNode.class);
        if (layout._rootNode == null)
            return false;
        Logger.getGlobal().info("loadLayoutFromDatabase2.1");

        loadStacksOfNode(layout._rootNode);
        Logger.getGlobal().info("loadLayoutFromDatabase2.2");

        LayoutNode mainModule = createModule(layout._rootNode);
        Logger.getGlobal().info("loadLayoutFromDatabase2.3");
        boolean valid = true;
        try {
            // The new tree is assigned before it is shown, so it stays installed even when showing
            // it fails.
            this.mainModule = mainModule;
            showHierarchy(false);
        } catch (Throwable e) {
            e.printStackTrace();
            valid = false;
        }
        Logger.getGlobal().info("loadLayoutFromDatabase2.4");
        updateUsedUniqueViews();
        Logger.getGlobal().info("loadLayoutFromDatabase3");

        return valid;
    }

    // load stacks that belong to node from the database
    private void loadStacksOfNode(ModularLayoutNode node) {
        // Children are found through the join table by this node's pk. This method and
        // loadNodesOfStack recurse into each other until nodes have no stacks, which yields an
        // empty list rather than null.
        node._stackList = Database.getInstance().selectWhereArgs(ModularLayoutStack.class,
                "pk IN (SELECT stacklist_pk FROM ModularLayoutNode_ModularLayoutStack WHERE modularlayoutnode_pk=?)",
                node.pk);
        for (ModularLayoutStack stack : node._stackList) {
            loadNodesOfStack(stack);
        }
    }

    // load nodes of stack from the list from database
    private void loadNodesOfStack(ModularLayoutStack stack) {
        stack._nodes = Database.getInstance().selectWhereArgs(ModularLayoutNode.class,
                "pk IN (SELECT nodes_pk FROM ModularLayoutStack_ModularLayoutNode WHERE modularlayoutstack_pk=?)",
                stack.pk);
        for (ModularLayoutNode node : stack._nodes) {
            loadStacksOfNode(node);
        }
    }

    // step through all modules and check which are currently in use so they can be disabled in the view
    final void updateUsedUniqueViews() {
        // Clearing and re-adding fires set changes, which re-evaluate the disabled state of every
        // toolbar button.
        usedUniqueViews.clear();

        visitLeafModules(mainModule, module -> {
            if (module instanceof ModuleLeaf) {
                ModuleLeaf leaf = (ModuleLeaf) module;
                // Only standalone kinds are tracked; a kind appearing twice in the tree is held
                // once by the set.
                if (viewsRegistry.standaloneIds.contains(leaf.kind)) {
                    usedUniqueViews.add(leaf.kind);
                }
            }
        });
    }

    // walk the module tree and call the listener for every leaf module
    private void visitLeafModules(LayoutNode module, ModuleFoundListener moduleFoundListener) {
        // Depth-first, in group order and node order within each group; nodes that are neither
        // SplitContainer nor ModuleLeaf are skipped.
        if (module instanceof SplitContainer) {
            SplitContainer split = (SplitContainer) module;
            for (LayoutGroup layoutGroup : split.groups) {
                for (LayoutNode layoutNode : layoutGroup.nodes) {
                    visitLeafModules(layoutNode, moduleFoundListener);
                }
            }
        }
        if (module instanceof ModuleLeaf) {
            moduleFoundListener.moduleFound(module);
        }
    }

    // create node module tree from database
    private LayoutNode createModule(ModularLayoutNode node) {
        // A non-null leafNodeId marks a leaf row; its saved settings and a color binding built
        // from the row restore the view.
        if (node.leafNodeId != null) {
            Logger.getGlobal().info("leaf id=" + node.leafNodeId);
            Node view = viewsRegistry.createView(node.leafNodeId, node.leafSettings, new NodeColorBinding(node));
            return new ModuleLeaf<>(this, node.leafNodeId, view);
        }

        SplitContainer splitContainer = new SplitContainer(this);
        splitContainer.orientation = node.horizontalOrientation ? ModularLayoutView.Orientation.HORIZONTAL : ModularLayoutView.Orientation.VERTICAL;

        // Non-leaf rows need a non-null _stackList, which loadStacksOfNode provides.
        for (ModularLayoutStack stack : node._stackList) {
            List<LayoutNode> nodes = createModules(stack._nodes);
            for (LayoutNode child : nodes) {
                child.setParent(splitContainer);
            }

            // Each stack becomes one group whose weight is the stored tabSize; for example, a
            // group saved with weight 0.35f comes back with weight 0.35f.
            LayoutGroup group = new LayoutGroup(this, nodes, (float) stack.tabSize);
            splitContainer.groups.add(group);
        }

        return splitContainer;
    }

    // create nodes of modules from a list with database models
    private List<LayoutNode> createModules(List<ModularLayoutNode> nodes) {
        List<LayoutNode> modules = new ArrayList<>();
        for (ModularLayoutNode node : nodes) {
            Logger.getGlobal().info("createModulesFromNodes id=" + node.leafNodeId);
            modules.add(createModule(node));
        }
        return modules;
    }

    public Node createHierarchy() {
        return mainModule.getNode();
    }

    /**
     * Edits the saved rows directly and does not touch the in-memory tree. It finds the first
     * saved node of kind targetLeadId and the stack linked to it. It then saves a new node of kind
     * leafNodeId with baseColor -1 and links it to that same stack. A saved node of kind
     * targetLeadId that belongs to a stack must exist.
     */
    public static void addViewOnTopOfOtherView(String leafNodeId, String targetLeadId) {
        ModularLayoutNode targetNode = Database.getInstance().selectFirst(ModularLayoutNode.class,
                "leafNodeId=?", Collections.singletonList(targetLeadId));

        ModularLayoutStack stack = Database.getInstance().selectFirst(ModularLayoutStack.class,
                "pk IN (SELECT modularlayoutstack_pk FROM ModularLayoutStack_ModularLayoutNode WHERE nodes_pk=?)",
                Collections.singletonList(targetNode.pk));

        ModularLayoutNode newNode = new ModularLayoutNode();
        newNode.leafNodeId = leafNodeId;
        newNode.baseColor = -1;

        Database.getInstance().save(newNode);

        List args = new ArrayList();
        args.add(stack.pk);
        args.add(newNode.pk);
        Database.getInstance().execute("INSERT INTO ModularLayoutStack_ModularLayoutNode(modularlayoutstack_pk, nodes_pk) VALUES(?,?)", args);
    }

    /**
     * Checks saved rows only, so a kind added to the tree since the last save is not seen.
     */
    public static boolean isHasView(String viewId) {
        return Database.getInstance().selectFirst(ModularLayoutNode.class, "leafNodeId=?", Collections.singletonList(viewId)) != null;
    }

    void clearHighlightedNode() {
        if (highlightedNode != null) {
            highlightedNode.clearHighlight();
            highlightedNode = null;
        }
    }

    /**
     * Brings the view of the kind to the front: selects the tab that holds it.
     */
    public void showView(String kind) {
        // visitLeafModules reports only ModuleLeaf instances, so the cast holds. Every leaf of the
        // kind has its tabs selected, not just the first.
        visitLeafModules(mainModule, module -> {
            if (kind.equals(((ModuleLeaf<?>) module).kind)) {
                com.prilelia.desktop.foundation.UiHelper.selectTabsHolding(((ModuleLeaf<?>) module).view);
            }
        });
    }
}
