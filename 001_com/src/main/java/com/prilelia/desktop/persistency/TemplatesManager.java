package com.prilelia.desktop.persistency;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.ChangeNotifier2;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.DeletedTemplate;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.TemplateEvent;
import com.prilelia.desktop.model.db.TemplateFolder;
import com.prilelia.desktop.model.db.TemplateOrder;
import com.prilelia.desktop.model.json.JsonTemplatesExport;
import com.prilelia.desktop.network.calengooserver.sync.SyncItem;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.sun.javafx.collections.ObservableListWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.collections.ObservableList;

import org.apache.commons.lang.StringUtils;

/** Manages templates and template folders. */
public class TemplatesManager {
	
	/**
	 * Notified when templates or folders change.
	 */
	public ChangeNotifier2 changeNotifier = new ChangeNotifier2();

	/**
	 * Notified when a template or folder is added.
	 */
	public ChangeNotifier2 folderChangeNotifier = new ChangeNotifier2();

	private static TemplatesManager instance;
	
	/**
	 * Templates.
	 */
	public final ObservableList<TemplateEvent> events = new ObservableListWrapper<>(new ArrayList<>());
	
	/**
	 * Template folders.
	 */
	private final ObservableList<TemplateFolder> folders = new ObservableListWrapper<>(new ArrayList<>());

	/**
	 * The shared instance is created on first use, and its constructor loads all templates and
	 * folders.
	 */
	public static TemplatesManager getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (TemplatesManager.class) {
			if (instance == null) {
				instance = new TemplatesManager();
			}
			return instance;
		}
	}

	public TemplatesManager() {
		super();
		reload();
	}
	
	/**
	 * Reload all templates and template folders.
	 */
	public final void reload() {
		// The condition "1=1" selects every row.
		events.setAll(Database.getInstance().selectWhere(TemplateEvent.class, "1=1", null));
		folders.setAll(Database.getInstance().selectWhere(TemplateFolder.class, "1=1", null));
		changeNotifier.notifyListeners();
	}

	/**
	 * Remove the given orders.
	 */
	public final void removeOrders(List<TemplateOrder> orders) {
		for (TemplateOrder order : orders) {
			deleteOrder(order);
		}
		
		changeNotifier.notifyListeners();
	}

	/**
	 * Remove the object. For folders, all contained objects get deleted
	 * as well.
	 */
	private void deleteOrder(TemplateOrder order) {
		// Folder
		if (order instanceof TemplateFolder) {
			TemplateFolder folder = (TemplateFolder) order;

			// Delete all the contained objects as well.
			for (TemplateOrder order2 : getChildOrders(folder)) {
				// Children are deleted recursively before the folder itself, so whole subtrees are
				// removed.
				deleteOrder(order2);
			}

			folders.remove(folder);
			
			Database.getInstance().runInTransaction(() -> {
				Database.getInstance().deleteEntity(folder);

				// Sync
				if (StringUtils.isNotBlank(folder.getSyncID())) {
					// Only items with a sync ID get a DeletedTemplate record, stamped with the
					// current localsynctcount.
					Database.getInstance().save(new DeletedTemplate(folder.getSyncID(), PropertyUtils.getLongProperty("localsynctcount", 0L)));
				}
			});
		}
		
		// Template
		if (order instanceof TemplateEvent) {
			TemplateEvent event = (TemplateEvent) order;
			
			events.remove(event);

			Database.getInstance().runInTransaction(() -> {
				Database.getInstance().deleteEntity(event);

				// Sync
				if (StringUtils.isNotBlank(event.getSyncID())) {
					Database.getInstance().save(new DeletedTemplate(event.getSyncID(), PropertyUtils.getLongProperty("localsynctcount", 0L)));
				}
			});
		}

		// The follower inherits the deleted item's predecessor, so A→B→C becomes A→C when B is
		// deleted.
		unlinkOrder(order);
	}

	/**
	 * Unlink an order (and remove from the cache).
	 */
	private void unlinkOrder(TemplateOrder order) {
		// The follower is found by this order's pk, so the order's own links must still be intact
		// here.
		TemplateOrder order2 = findFollowingOrder(order);
		if (order2 != null) {
			order2.setFkPrevFolder(order.getFkPrevFolder());
			order2.setFkPrevEvent(order.getFkPrevEvent());
			Database.getInstance().save(order2);
		}
		
		if (order instanceof TemplateEvent) {
			events.remove(order);
		} else if (order instanceof TemplateFolder) {
			folders.remove(order);
		}
	}

	/**
	 * Find the order that directly follows the given one, by its PK.
	 */
	private TemplateOrder findFollowingOrder(TemplateOrder order) {
		// The order must have a PK.
		assert order.getPk() != 0;
		
		// Links are matched on the field for the order's type, so an event and a folder with equal
		// pks are not confused.
		synchronized (events) {
			for (TemplateEvent order2 : events) {
				if (order instanceof TemplateFolder) {
					if (order2.getFkPrevFolder() == order.getPk()) {
						return order2;
					}
				}
				if (order instanceof TemplateEvent) {
					if (order2.getFkPrevEvent() == order.getPk()) {
						return order2;
					}
				}
			}
		}

		synchronized (folders) {
			for (TemplateFolder order2 : folders) {
				if (order instanceof TemplateFolder) {
					if (order2.getFkPrevFolder() == order.getPk()) {
						return order2;
					}
				}
				if (order instanceof TemplateEvent) {
					if (order2.getFkPrevEvent() == order.getPk()) {
						return order2;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Find the order that directly precedes the given one, by its PK.
	 */
	private TemplateOrder findPrecedingOrder(TemplateOrder order) {
		// The order must have a PK.
		assert order.getPk() != 0;
		
		// Pks are asserted nonzero, so a zero link never matches an item.
		synchronized (events) {
			for (TemplateEvent order2 : events) {
				if (order2.getPk() == order.getFkPrevEvent()) {
					return order2;
				}
			}
		}

		synchronized (folders) {
			for (TemplateFolder order2 : folders) {
				if (order2.getPk() == order.getFkPrevFolder()) {
					return order2;
				}
			}
		}
		
		return null;
	}

	/**
	 * Save an ordering object.
	 */
	public final void saveOrder(TemplateOrder order) {
		assert order.getPk() != 0;
		
		// Sync
		long c;
		// Sync stamping happens only when localsynctcount is above 0. A missing sync ID is
		// generated once and then kept.
		if ((c = PropertyUtils.getLongProperty("localsynctcount", 0L)) > 0) {
			if (StringUtils.isBlank(order.getSyncID())) {
				order.setSyncID(SyncItem.syncIds.generateSyncId(order));
			}
			order.setSyncChangeStamp(c);
		}
		
		Database.getInstance().save(order);

		changeNotifier.notifyListeners();
	}
	
	/**
	 * Move the order directly after the given event, or to the end of the given folder.
	 */
	public final void moveOrder(TemplateOrder rightOrder, TemplateOrder underOrder) {
		// Nothing to do if the order already directly follows underOrder.
		if (rightOrder == underOrder) {
			return;
		}
		if (underOrder instanceof TemplateFolder) {
			// The order is already the last child of the target folder.
			if (rightOrder.getFkParentFolder() == ((TemplateFolder)underOrder).pk && findFollowingOrder(rightOrder) == null) {
				return;
			}
		} else if (underOrder instanceof TemplateEvent && rightOrder.getFkPrevEvent() == ((TemplateEvent)underOrder).pk) {
			return;
		}
		// Don't let folders get inside folders again.
		if (!canMoveOrder(rightOrder, underOrder)) {
			return;
		}

		// unlink the order
		unlinkOrder(rightOrder);
		
		// Add the order to the new location
		if (underOrder instanceof TemplateEvent) {
			// Insert the order directly after underEvent.
			TemplateEvent underEvent = (TemplateEvent)underOrder;
			// The old follower must be looked up before linking. Afterwards rightOrder would
			// itself count as underEvent's follower.
			TemplateOrder afterOrder = findFollowingOrder(underEvent);
			rightOrder.setFkParentFolder(underEvent.getFkParentFolder());
			linkOrder(rightOrder, underEvent);
			// The old follower now comes after rightOrder. linkOrder ignores null when underEvent
			// was last.
			linkOrder(afterOrder, rightOrder);
			// unlinkOrder removed the order from the cache, so it is added back here.
			addToCache(rightOrder);
		} else if (underOrder instanceof TemplateFolder) {
			// append the order to this folder.
			addOrder((TemplateFolder)underOrder, rightOrder);
		}
		
		changeNotifier.notifyListeners();
	}
	
	/**
	 * Move one event or folder (rightOrder) directly before another event or folder (underOrder).
	 */
	public final void moveOrderAfter(TemplateOrder rightOrder, TemplateOrder underOrder) {
		if (rightOrder == underOrder) {
			return;
		}
		
		// A null result means underOrder is the first item in its folder.
		TemplateOrder prevBelow = findPrecedingOrder(underOrder);
		if (prevBelow != null) {
			// Don't let folders get inside folders again.
			// (This takes place on the level of the prevBelow element.)
			if (!canMoveOrder(rightOrder, prevBelow)) {
				return;
			}

			unlinkOrder(rightOrder);

			// rightOrder takes over underOrder's place, and underOrder then follows it.
			rightOrder.setFkParentFolder(underOrder.getFkParentFolder());
			rightOrder.setFkPrevFolder(underOrder.getFkPrevFolder());
			rightOrder.setFkPrevEvent(underOrder.getFkPrevEvent());
			Database.getInstance().save(rightOrder);
			linkOrder(underOrder, rightOrder);
		} else {
			// Add the event as a first element.
			if (!canMoveOrder(rightOrder, underOrder)) {
				return;
			}
			// A null folder stands for the root, and getChildOrders(null) returns the root items.
			TemplateFolder parentFolder = getFolderByPk(underOrder.getFkParentFolder());
			List<TemplateOrder> orders = getChildOrders(parentFolder);
			
			unlinkOrder(rightOrder);

			rightOrder.setFkParentFolder(underOrder.getFkParentFolder());
			// Both links set to 0 mark the first item of a folder.
			rightOrder.setFkPrevFolder(0);
			rightOrder.setFkPrevEvent(0);
			Database.getInstance().save(rightOrder);

			if (orders.size() > 0) {
				TemplateOrder firstOrder = orders.get(0);
				linkOrder(firstOrder, rightOrder);
			}
		}
		addToCache(rightOrder);
		
		changeNotifier.notifyListeners();
	}
	
	/**
	 * Templates cannot be moved inside their own structure.
	 */
	public final boolean canMoveOrder(TemplateOrder sourceOrder, TemplateOrder destinationOrder) {
		// You cannot move an order relative to itself.
		if (sourceOrder.getPk() == destinationOrder.getPk()) {
			return false;
		}
		
		if (sourceOrder instanceof TemplateFolder) {
			// sourceOrder is a folder. Walk up the parent folders of the destinationOrder.
			// If you hit it, the source order is a "parent" of the destination order.
			TemplateOrder templateOrder = destinationOrder;
			// The walk ends at the root, where getFolderByPk finds no folder for parent pk 0.
			while (templateOrder != null) {
				if (templateOrder.getFkParentFolder() == sourceOrder.getPk()) {
					return false;
				}
				
				templateOrder = getFolderByPk(templateOrder.getFkParentFolder());
			}
		}

		return true;
	}

	/**
	 * Add a reference to the cache.
	 */
	private void addToCache(TemplateOrder order) {
		if (order instanceof TemplateEvent) {
			events.add((TemplateEvent) order);
		} else if (order instanceof TemplateFolder) {
			folders.add((TemplateFolder) order);
		}
	}

	/**
	 * Let the given order follow toOrder and save it.
	 */
	private static void linkOrder(TemplateOrder after, TemplateOrder toOrder) {
		// An order's predecessor is stored in exactly one link: fkPrevFolder for a folder,
		// fkPrevEvent for an event. The other link is 0.
		if (after != null) {
			after.setFkPrevFolder(toOrder instanceof TemplateFolder ? toOrder.getPk() : 0);
			after.setFkPrevEvent(toOrder instanceof TemplateEvent ? toOrder.getPk() : 0);
			Database.getInstance().save(after);
		}
	}

	/**
	 * Get the folder by its Pk.
	 */
	public final TemplateFolder getFolderByPk(int pk) {
		synchronized (folders) {
			for (TemplateFolder folder : folders) {
				if (folder.getPk() == pk) {
					return folder;
				}
			}
			return null;
		}
	}

	/**
	 * Get all the child orders in a folder.
	 */
	public final List<TemplateOrder> getChildOrders(TemplateFolder parentFolder) {
		List<TemplateOrder> afterItems = new ArrayList<>();

		// Add all the folders
		synchronized (folders) {
			for (TemplateFolder order : folders) {
				addChildOrder(parentFolder, afterItems, order);
			}
		}

		// Add all the events
		synchronized (events) {
			for (TemplateEvent order : events) {
				addChildOrder(parentFolder, afterItems, order);
			}
		}

		// Arrange the TemplateOrder objects in the correct order.
		Map<Integer, TemplateOrder> fkFolders = new HashMap<Integer, TemplateOrder>();
		Map<Integer, TemplateOrder> fkEvents = new HashMap<Integer, TemplateOrder>();
		
		List<TemplateOrder> firstObjects = new ArrayList<TemplateOrder>();
		
		// Items are indexed by their predecessor's pk. Items with both links 0 are chain heads. A
		// duplicate key overwrites the earlier item, leaving that item off the chain.
		for (TemplateOrder item : afterItems) {
			if (item.getFkPrevFolder() != 0) {
				fkFolders.put(item.getFkPrevFolder(), item);
			} else {
				fkEvents.put(item.getFkPrevEvent(), item);
				
				if (item.getFkPrevEvent() == 0) {
					firstObjects.add(item);
				}
			}
		}
		
		List<TemplateOrder> orderedItems = new ArrayList<TemplateOrder>();
		for (TemplateOrder firstObject : firstObjects) {
			// Add the first object.
			fkEvents.put(0, firstObject);
			collectOrderChain(afterItems, fkFolders, fkEvents, orderedItems);
		}
		
		// Add all the remaining objects after the last element.
		if (afterItems.size() > 0) {
			Logger.getGlobal().severe("Template order problem");
			TemplateOrder lastElement = null;
			// Items no chain reached are appended after the current last item and saved with it as
			// their predecessor.
			for (TemplateOrder item : afterItems) {
				if (orderedItems.contains(item)) {
					continue;
				}
				lastElement = orderedItems.size() > 0 ? orderedItems.get(orderedItems.size() - 1) : null;
				item.setPrevObject(lastElement);
				item.setFkParentFolder(lastElement != null ? lastElement.getFkParentFolder() : 0);
				Database.getInstance().save(item);
				orderedItems.add(item);
			}
		}
		
		// Re-link the orders from the orderedItems.
		relinkOrders(orderedItems);
		
		// Return the list that contains the objects in the correct order.
		return orderedItems;
	}

	/**
	 * Relink the orders in case the orders have changed.
	 */
	private void relinkOrders(List<TemplateOrder> orderedItems) {
		TemplateOrder folderBefore = null;
		TemplateOrder eventBefore = null;
		for (TemplateOrder order : orderedItems) {
			boolean save = false;
			// The list order wins, and only items whose stored predecessor differs get saved.
			if (folderBefore != null) {
				if (order.getFkPrevFolder() != folderBefore.getPk()) {
					order.setFkPrevFolder(folderBefore.getPk());
					save = true;
				}
			}
			if (eventBefore != null) {
				if (order.getFkPrevEvent() != eventBefore.getPk()) {
					order.setFkPrevEvent(eventBefore.getPk());
					save = true;
				}
			}
			if (save) {
				saveOrder(order);
			}
			
			if (order instanceof TemplateFolder) {
				folderBefore = order;
				eventBefore = null;
			} else if (order instanceof TemplateEvent) {
				folderBefore = null;
				eventBefore = order;
			}
		}
	}

	/**
	 * Follow the links between objects, starting at the object stored under PK 0.
	 */
	private static void collectOrderChain(List<TemplateOrder> afterItems, Map<Integer, TemplateOrder> fkFolders,
			Map<Integer, TemplateOrder> fkEvents, List<TemplateOrder> orderedItems) {
		// Starting as if the previous item were an event with pk 0 picks up the head stored under
		// fkEvents key 0.
		TemplatesManager.Type prevType = TemplatesManager.Type.EVENT;
		int prevPk = 0;
		TemplateOrder lastObject = null;
		// At most afterItems.size() steps are taken, so a link cycle among three items adds at
		// most three entries.
		for (int i = 0; i < afterItems.size() && (lastObject = (prevType == TemplatesManager.Type.EVENT ? fkEvents.get(prevPk) : fkFolders.get(prevPk))) != null; i++) // Don't allow endless loops
		{
			orderedItems.add(lastObject);
			prevType = lastObject instanceof TemplateEvent ? TemplatesManager.Type.EVENT : TemplatesManager.Type.FOLDER;
			prevPk = lastObject.getPk();
		}
	}

	/**
	 * Add a template sorting object to the list as a child object of the parent folder
	 * (or as a child of the root folder).
	 */
	private static void addChildOrder(TemplateFolder parentFolder, List<TemplateOrder> items, TemplateOrder order) {
		// With no parent folder, items whose fkParentFolder is 0 count as root children.
		if ((parentFolder == null && order.getFkParentFolder() == 0)
				|| (parentFolder != null && order.getFkParentFolder() == parentFolder.getPk())) {
			items.add(order);
		}
	}

	/**
	 * Create a new template from the event.
	 */
	public final TemplateEvent createTemplate(Event event, TemplateFolder parentFolder,
			CalendarDataManager calendarDataManager) {
		// Create the template.
		TemplateEvent template = new TemplateEvent(event);
		
		Database.getInstance().save(template);
		
		// Copy the properties
		template.copyRemindersToThisTemplate(event, new ConvertTranslations(), calendarDataManager);
		template.copyAttendeesToThisTemplate(event, new ConvertTranslations(), calendarDataManager);

		// Add and persist
		addOrder(parentFolder, template);
		
		return template;
	}

	/**
	 * Save an order that is not in the database yet.
	 */
	public final void addOrder(TemplateFolder parentFolder, TemplateOrder newOrder) {
		// Set the parent reference.
		newOrder.setFkParentFolder(parentFolder != null ? parentFolder.getPk() : 0);

		// Explicitely reset the references.
		newOrder.setFkPrevEvent(0);
		newOrder.setFkPrevFolder(0);

		// Reference the last item in the folder as the predecessor.
		List<TemplateOrder> orders = getChildOrders(parentFolder);
		if (orders.size() > 0) {
			TemplateOrder previousItem = orders.get(orders.size() - 1);
			if (previousItem instanceof TemplateEvent) {
				newOrder.setFkPrevEvent(previousItem.getPk());
			} else {
				newOrder.setFkPrevFolder(previousItem.getPk());
			}
		}
		
		// Persist
		Database.getInstance().save(newOrder);
		
		if (newOrder instanceof TemplateEvent) {
			events.add((TemplateEvent) newOrder);
		} else if (newOrder instanceof TemplateFolder) {
			folders.add((TemplateFolder) newOrder);
		}
		
		changeNotifier.notifyListeners();
		folderChangeNotifier.notifyListeners();
	}

	/**
	 * Get all the folders. (No ordering.)
	 */
	public final ReadOnlyListProperty<TemplateFolder> foldersProperty() {
		// The wrapper is backed by the live folder list, so later changes show through it.
		return new ReadOnlyListWrapper<>(folders);
	}

	public static JsonTemplatesExport exportTemplates(LayoutContext context) {
		JsonTemplatesExport export = new JsonTemplatesExport();
		
		// Folders
		export.folders = Database.getInstance().selectWhere(TemplateFolder.class, "1=1", null);
		
		// Templates
		export.events = Database.getInstance().selectWhere(TemplateEvent.class, "1=1", null);
		// Add names for re-import.
		for (TemplateEvent event : export.events) {
			// Each template carries its calendar's display title, falling back to the default edit
			// calendar when its calendar is missing.
			Calendar c = context.database.getCalendarByPk(event.getFkCalendar());
			if (c == null) {
				c = context.database.getDefaultEditCalendar();
			}
			event.set_fkCalendarName(c.getDisplayTitle());
		}
		
		return export;
	}


	/**
	 * Type of the previous item while chaining the orders.
	 */
	enum Type { FOLDER, EVENT };
}
