package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.model.db.NodeColorBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Node;

/**
 * The modules that can be placed into the layout, by id.
 */
public class ModuleRegistry {
    /** Ids in the order the modules are offered. */
    public final List<String> order = new ArrayList<>();
    public final Map<String, ModuleFactory> factories = new HashMap<>();
    public final Map<String, String> labels = new HashMap<>();
    /** Ids of the modules that may be in the layout only once. */
    public final Set<String> standaloneIds = new HashSet<>();

    public void register(String id, String label, ModuleFactory factory) {
        if (!factories.containsKey(id)) {
            order.add(id);
        }
        factories.put(id, factory);
        labels.put(id, label);
    }

    public void registerUnique(String id, String label, ModuleFactory factory) {
        register(id, label, factory);
        standaloneIds.add(id);
    }

    /**
     * The view of the module; a module id nobody registered gets the error module's view, or null when there is
     * none (the layout then falls back to its default, see {@link ModularLayoutView#showHierarchy}).
     */
    public Node createView(String id, String settings, NodeColorBinding nodeColorBinding) {
        ModuleFactory factory = factories.get(id);
        if (factory == null) {
            factory = factories.get(ModularLayoutView.ERROR_NODE_ID);
        }
        if (factory == null) {
            return null;
        }
        return factory.createView(settings, nodeColorBinding);
    }
}
