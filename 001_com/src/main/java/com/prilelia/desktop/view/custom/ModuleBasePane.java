/*
 * Base for module panes that load their FXML with the layout context's bundle. The constructor
 * binds the given NodeColorBinding to this pane and zeroes the minimum size so that containers can
 * shrink it. saveModuleSettings hands the pane to the context's database. The static helpers
 * convert between settings maps and JSON strings with Jackson.
 */
package com.prilelia.desktop.view.custom;

import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.prilelia.desktop.view.modularlayout.ModuleContent;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public abstract class ModuleBasePane extends BasePane implements ModuleContent {
    public final LayoutContext programSettings;
    private NodeColorBinding baseSettings;

    public ModuleBasePane(LayoutContext programSettings, NodeColorBinding baseSettings) {
        super(programSettings.bundle);

        this.programSettings = programSettings;
        this.baseSettings = baseSettings;

        // Runs after the super constructor has loaded the FXML, so the binding applies to a pane
        // that already has its content.
        baseSettings.bindNode(this);

        setMinWidth(0);
        setMinHeight(0);
    }

    @Override
    public NodeColorBinding getBaseSettings() {
        return baseSettings;
    }

    public final void saveModuleSettings() {
        if (programSettings != null) {
            programSettings.database.saveNodeSettings(this);
        }
    }

    /**
     * Serializes a settings map to a JSON string.
     * @param settings Map of settings
     * @return string representation of the settings map in JSON format
     */
    static protected String toJsonString(Map<String, JsonNode> settings) {
        // Returns null if serialization throws, after printing the stack trace.
        try {
            ObjectNode obj = JsonNodeFactory.instance.objectNode();
            obj.putAll(settings);
            final ObjectMapper om = new ObjectMapper();
            return om.writeValueAsString(obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static <K,V> Collector<Map.Entry<K,V>, ?, Map<K,V>> entriesToMap() {
        // Collectors.toMap throws IllegalStateException on a duplicate key and
        // NullPointerException on a null value.
        return Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue());
    }

    protected static JsonNode parseJsonSettings(String bindingSettings) {
        ObjectMapper mapper = new ObjectMapper();
        // Blank input or a parse failure yields a new empty object node instead of an error.
        if (!StringUtils.isBlank(bindingSettings)) {
            try {
                return mapper.readTree(bindingSettings);
            } catch (IOException e) {
                Logger.getGlobal().info("Cannot load settings for node");
            }
        }
        return mapper.createObjectNode();
    }

}
