/*
 * Renders one row of the template tree and handles drag-and-drop onto it. createGraphic stores the
 * row's TemplateItemValue in the item field and builds an icon-and-label graphic, and getDropState
 * and handleDrop later read that field to decide the allowed drop positions and to act on a drop.
 * Dropping an existing template order (a TemplateApplier preview) repositions it through
 * TemplatesManager, while dropping a dragged event (a DefaultDragPreview) creates a new template
 * from it. Drag state comes from the static DragDropContainer.preview and draggedEvent.
 */
package com.prilelia.desktop.view.templates;

import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.DefaultDragPreview;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.TemplateApplier;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.TemplateEvent;
import com.prilelia.desktop.model.db.TemplateFolder;
import com.prilelia.desktop.model.db.TemplateOrder;
import com.prilelia.desktop.persistency.TemplatesManager;

import javafx.event.EventDispatcher;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.DragEvent;
import javafx.scene.layout.HBox;

import org.jetbrains.annotations.NotNull;

final class TemplateTreeCell extends DragDropTreeCell {
    /**
     * Value of the row currently shown, set on every createGraphic call; null for an empty cell,
     * which makes drops target the tree as a whole.
     */
    private TemplateItemValue item;
    /**
     * Supplies the settings (database, resource bundle) and is handed to the double-click
     * dispatcher.
     */
    private TemplateTreePane owner;

    public TemplateTreeCell(TemplateTreePane owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void handleDrop(@NotNull DragDropGraphic.Pos position, @NotNull DragEvent value) {
        // Moving an existing order needs a target row; a drop on an empty cell does nothing in
        // this branch.
        if (DragDropContainer.preview instanceof TemplateApplier && item != null) {
            TemplateApplier templateApplier = (TemplateApplier) DragDropContainer.preview;
            if (position == DragDropGraphic.Pos.ABOVE) {
                TemplatesManager.getInstance().moveOrderAfter(templateApplier.templateOrder, item.order);
            }
            else {
                TemplatesManager.getInstance().moveOrder(templateApplier.templateOrder, item.order);
            }
        }

        if (DragDropContainer.preview instanceof DefaultDragPreview) {
            TemplateEvent order;
            if (item != null) {
                TemplatesManager templatesManager = TemplatesManager.getInstance();
                TemplateFolder parent;
                // A new template goes inside the target when it is a folder, otherwise into the
                // same folder as the target template.
                if (item.order instanceof TemplateFolder) {
                    parent = (TemplateFolder)item.order;
                }
                else {
                    parent = templatesManager.getFolderByPk(((TemplateEvent)item.order).getFkParentFolder());
                }
                // The dragged event is resolved through the database before being turned into a
                // template.
                order = templatesManager.createTemplate(owner.settings.database.resolveEvent(DragDropContainer.draggedEvent), parent, owner.settings.database);
                if (position == DragDropGraphic.Pos.ABOVE) {
                    templatesManager.moveOrderAfter(order, item.order);
                }
                else {
                    templatesManager.moveOrder(order, item.order);
                }
            }
            else {
                // Dropped below the last row: the template is created with a null parent and no
                // repositioning.
                order = TemplatesManager.getInstance().createTemplate(
                        owner.settings.database.resolveEvent(DragDropContainer.draggedEvent),
                        null,
                        owner.settings.database);

            }

            // Ends the drag only for the event-drop case; the TemplateApplier branch leaves
            // finishing to other code.
            DragDropContainer.finishDrag(true);
        }

        // Consumed in every case so the drop is not handled again further up.
        value.consume();
    }

    @NotNull
    @Override
    public final DropState getDropState(@NotNull TreeCell cell) {
        // An empty cell accepts every position.
        if (item == null) {
            return new DropState(true, true, true);
        }

        int row = cell.getTreeView().getRow(getTreeItem());
        TreeItem<?> nextItem = row < cell.getTreeView().getExpandedItemCount() ? cell.getTreeView().getTreeItem(row + 1) : null;
        // True when the next visible row belongs to this item, i.e. an expanded, non-empty folder;
        // that case turns off the third flag for folders.
        boolean nextIsChild = nextItem != null && nextItem.getValue() != null && ((TemplateItemValue)nextItem.getValue()).order.getFkParentFolder() == item.order.getPk();

        if (item.order instanceof TemplateFolder) {
            DragDropTreeCell source = (DragDropTreeCell)cell;
            // Checks the move against the item of the cell passed in, not this cell; an event drag
            // is always allowed on a folder.
            boolean canDrop = !(DragDropContainer.preview instanceof TemplateApplier) || TemplatesManager.getInstance().canMoveOrder(((TemplateApplier)DragDropContainer.preview).templateOrder, ((TemplateTreeCell)source).item.order);
            return new DropState(canDrop, canDrop, !nextIsChild);
        }
        else if (DragDropContainer.preview instanceof TemplateApplier) {
            DragDropTreeCell source = (DragDropTreeCell)cell;
            boolean canDrop = TemplatesManager.getInstance().canMoveOrder(((TemplateApplier)DragDropContainer.preview).templateOrder, ((TemplateTreeCell)source).item.order);
            // A template row never takes the first flag, which only folders and empty cells set.
            return new DropState(false, canDrop, canDrop);
        }
        // Any other drag on a template row allows the second and third flags only.
        return new DropState(false, true, true);
    }

    @Override
    public final Node createGraphic(Object value, boolean empty) {
        TemplateItemValue item = (TemplateItemValue) value;
        // Stored before the empty check, so an emptied cell keeps whatever value it was given.
        this.item = item;
        Node graphic = null;
        if (!empty) {
            if (item.order instanceof TemplateFolder) {
                graphic = new HBox(4, EventDisplayHelper.createUnadjustedIcon("templatefolder.png"), new Label(((TemplateFolder) item.order).getName()));
            }
            else if (item.order instanceof TemplateEvent) {
                String title = ((TemplateEvent) item.order).getTitle();

                TemplateFolder folder;
                // The parent lookup runs only for a nonzero parent key, and the duration suffix is
                // added only when that folder has linked events.
                if (item.order.getFkParentFolder() != 0 && (folder = TemplatesManager.getInstance().getFolderByPk(item.order.getFkParentFolder())).isLinkedEvents()) {
                    TemplateEvent before = null;
                    for (TemplateOrder order: TemplatesManager.getInstance().getChildOrders(folder)) {
                        if (order instanceof TemplateEvent) {
                            TemplateEvent templateEvent = (TemplateEvent) order;
                            // Identity comparison finds this row's template among the folder's
                            // children; before then holds the nearest earlier template sibling.
                            if (templateEvent == item.order) {
                                if (before != null) {
                                    // Example: a sibling starting at 10:00 and this one at 10:30
                                    // gives 1,800,000 ms, shown in parentheses after the title;
                                    // the first template gets no suffix.
                                    long millis = (templateEvent.getStartTime().getTime() - before.getStartTime().getTime());
                                    title += " (" + ContactTextUtils.formatDuration(owner.settings.bundle, millis) + ")";
                                }
                                break;
                            }
                            before = (TemplateEvent) order;
                        }
                    }
                }

                graphic = new HBox(4, EventDisplayHelper.createUnadjustedIcon("template.png"), new Label(title));
            }

            EventDispatcher dispatcher = getEventDispatcher();
            // The instanceof check wraps the dispatcher only once, so repeated updates of a reused
            // cell do not nest wrappers.
            if (!(dispatcher instanceof DoubleClickDispatcher)) {
                this.setEventDispatcher(new DoubleClickDispatcher(owner, dispatcher));
            }
        }
        return graphic;
    }
}
