/*
 * Replaces the stored layout with the current tree of the view, run as a Runnable inside a
 * database transaction. It first deletes every row of the node, stack and both join tables, plus
 * the layout with the view's name. It then converts mainModule into a fresh ModularLayoutNode tree
 * through the view's writeModuleToNode. Finally it saves that tree depth-first, linking rows
 * through the join tables, and saves the layout pointing at the root node.
 */
package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.model.db.ModularLayout;
import com.prilelia.desktop.model.db.ModularLayoutNode;
import com.prilelia.desktop.model.db.ModularLayoutNode_ModularLayoutStack;
import com.prilelia.desktop.model.db.ModularLayoutStack;
import com.prilelia.desktop.model.db.ModularLayoutStack_ModularLayoutNode;
import com.prilelia.desktop.persistency.Database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

final class LayoutSaveTask implements Runnable {
    private ModularLayoutView view;

    LayoutSaveTask(ModularLayoutView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        try {
            // remove old nodes from database
            Logger.getGlobal().info("saveLayoutIntoDatabase() clear");
            // The join rows are cleared before the node and stack rows they reference, and the
            // layout row before its root node.
            Database.getInstance().deleteWhere("1=1", ModularLayoutNode_ModularLayoutStack.class, null);
            Database.getInstance().deleteWhere("1=1", ModularLayoutStack_ModularLayoutNode.class, null);
            Database.getInstance().deleteWhereArgs("name=?", ModularLayout.class, view.moduleName);
            Database.getInstance().deleteWhere("1=1", ModularLayoutNode.class, null);
            Database.getInstance().deleteWhere("1=1", ModularLayoutStack.class, null);

            // add main module into database models
            Logger.getGlobal().info("saveLayoutIntoDatabase() save");
            ModularLayout layout = new ModularLayout();
            layout.name = view.moduleName;

            layout._rootNode = new ModularLayoutNode();
            view.writeModuleToNode(view.mainModule, layout._rootNode);
            saveNodeTree(layout._rootNode);

            // This must follow saveNodeTree, since the root's pk is read only after the root has
            // been saved.
            layout.setRootnode_pk(layout._rootNode.pk);

            Database.getInstance().save(layout);
            Logger.getGlobal().info("saveLayoutIntoDatabase() save finished");
        } catch (Exception ex) {
            // Any failure ends the save here, with the stack trace printed, so the caller gets no
            // error.
            ex.printStackTrace();
        }
    }

    /**
     * Recursive writer. A node is saved before its join rows are inserted, because those rows read
     * node.pk right after save. Each stack is saved before the row linking it to its node. Each
     * child subtree is saved before the row linking it to its stack. Null _stackList or _nodes
     * lists are skipped, so leaf nodes stop the recursion.
     */
    private void saveNodeTree(ModularLayoutNode node) {
        Database.getInstance().save(node);

        if (node._stackList != null) {
            for (ModularLayoutStack stack : node._stackList) {
                Database.getInstance().save(stack);

                Database.getInstance().execute("INSERT INTO ModularLayoutNode_ModularLayoutStack VALUES(?,?)",
                        new ArrayList<>(Arrays.asList(node.pk, stack.pk)));

                if (stack._nodes != null) {
                    for (ModularLayoutNode nodesNode : stack._nodes) {
                        saveNodeTree(nodesNode);

                        Database.getInstance().execute("INSERT INTO ModularLayoutStack_ModularLayoutNode VALUES(?,?)",
                                new ArrayList<>(Arrays.asList(stack.pk, nodesNode.pk)));
                    }
                }
            }
        }
    }
}
