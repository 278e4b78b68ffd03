/*
 * Hosts the template tree module, with toolbar actions to create folders, delete selections,
 * import and export templates as JSON, show help and toggle a menu setting. Tree behaviour comes
 * from a TemplateTreePane built over the tree view. The pane refreshes through a folder change
 * notification registered with the templates manager. Import parses a file and hands the data to
 * TemplatesImporter inside a database transaction before reloading. Export writes the manager's
 * snapshot as UTF-8 JSON.
 */
package com.prilelia.desktop.view.templates;

import com.prilelia.desktop.foundation.ChangeObserver2;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.AccountCleanupUtils;
import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.model.db.TemplateFolder;
import com.prilelia.desktop.model.json.JsonTemplates;
import com.prilelia.desktop.model.json.JsonTemplatesExport;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.TemplatesManager;
import com.prilelia.desktop.view.custom.ModuleBasePane;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import org.codehaus.jackson.map.ObjectMapper;

public class TemplatesTreeViewController extends ModuleBasePane {

    private final TemplateTreePane treePane;
    /**
     * Kept in a field because the notifier holds only a weak reference; without this strong
     * reference the listener could be collected while the pane is still alive.
     */
    private final ChangeObserver2 refreshListener;

    public Button buttonMenu;
    public Button buttonDelete;
    public ToolBar toolbar;
    public TreeView<TemplateItemValue> treeViewTemplates;

    public TemplatesTreeViewController(LayoutContext settings, NodeColorBinding color) {
        super(settings, color);
        // Relies on treeViewTemplates and buttonDelete already being set when the super
        // constructor returns.
        this.treePane = new TemplateTreePane(treeViewTemplates, settings);
        this.refreshListener = () -> AccountCleanupUtils.singletonOf(this);
        TemplatesManager.getInstance().folderChangeNotifier.addWeakReference(new WeakReference<>(refreshListener));

        // Delete is enabled only while at least one tree item is selected.
        buttonDelete.disableProperty().bind(Bindings.size(treeViewTemplates.getSelectionModel().getSelectedItems()).isEqualTo(0));
    }

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/templates.fxml";
    }

    @Override
    public String getSettingsString() {
        return null;
    }

    @Override
    public String getNodeName(LayoutContext settings) {
        return settings.bundle.getString("templates");
    }

    public void onNewFolder() {
        TemplateFolder folder = new TemplateFolder();
        folder.setName("New folder");
        // The folder is added with null as the first argument and opened straight away in the
        // editor.
        TemplatesManager.getInstance().addOrder(null, folder);
        treePane.openEditor(folder);
    }

    public void onDeleteSelected() {
        treePane.deleteSelected();
    }

    public void onImport() {
        final FileChooser chooser = new FileChooser();
        chooser.setTitle(programSettings.bundle.getString("importtemplates"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Templates file (*.json)", "*.json"));
        // A null file means the dialog was cancelled, and nothing happens.
        File f = chooser.showOpenDialog(getScene().getWindow());
        if (f != null) {
            try {
                final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setContentText("WARNING! This will replace your templates with the templates from the selected file.");
                final Optional<ButtonType> optional = alert.showAndWait();
                // Only an explicit OK proceeds; closing the alert leaves the optional empty or
                // holding another button.
                boolean ask = optional.isPresent() && optional.get() == ButtonType.OK;
                if (ask) {
                    importTemplates(programSettings.dataManager, programSettings.bundle, new InputStreamReader(new FileInputStream(f), Charset.forName("utf-8")));
                    // Runs even when importTemplates failed, because that method catches and
                    // reports its own IOException.
                    TemplatesManager.getInstance().reload();
                }
            } catch (FileNotFoundException e) {
                DialogUtils.showError("Templates", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the JSON with Jackson into JsonTemplates, then applies it through TemplatesImporter
     * in one database transaction. A read or parse failure is printed and shown, and in that case
     * the transaction is never started.
     */
    public static void importTemplates(CalendarDataManager dataManager, ResourceBundle bundle, Reader reader) {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            JsonTemplates templates = mapper.readValue(reader, JsonTemplates.class);
            Database.getInstance().runInTransaction(new TemplatesImporter(templates, dataManager));
        } catch (IOException e) {
            e.printStackTrace();
            DialogUtils.showError("Templates", e);
        }
    }

    public void onExport() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(programSettings.bundle.getString("exporttemplates"));
        // Exports use a fixed default file name, which the user can change in the dialog.
        chooser.setInitialFileName("calengootemplates.json");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Templates file (*.json)", "*.json"));
        File f = chooser.showSaveDialog(getScene().getWindow());
        if (f != null) {
            try {
                final JsonTemplatesExport templatesExport = TemplatesManager.getInstance().exportTemplates(programSettings);
                final ObjectMapper mapper = new ObjectMapper();

                final OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f), Charset.forName("utf-8"));
                mapper.writeValue(writer, templatesExport);
                writer.close();
            } catch (IOException e) {
                // Export failures are only printed; unlike import, no dialog is shown.
                e.printStackTrace();
            }
        }
    }

    public void onHelp() {
        DialogUtils.showHelpVideo("video_templates.m4v", programSettings.bundle.getString("templateshelptext"), treeViewTemplates.getScene().getWindow(), programSettings);
    }

    public void onMenu(ActionEvent actionEvent) {
        final ContextMenu menu = new ContextMenu();

        final CheckMenuItem insertImmediately = new CheckMenuItem("Insert immediately");
        // The check item mirrors the stored tmplinsim flag and writes each toggle back
        // immediately.
        insertImmediately.setSelected(PropertyUtils.getBooleanPropertyOrDefault("tmplinsim", false));
        insertImmediately.selectedProperty().addListener((observable, oldValue, newValue) -> PropertyUtils.setBooleanValue("tmplinsim", newValue));

        // The cancel item has no handler; choosing it just closes the menu.
        menu.getItems().addAll(
                insertImmediately,
                new SeparatorMenuItem(),
                new MenuItem(programSettings.bundle.getString("cancel"))
        );

        // Inside an HBox the menu opens above the button; otherwise it opens above the toolbar,
        // shifted right by the toolbar's width.
        if (buttonMenu.getParent() instanceof HBox) {
            menu.show(buttonMenu, Side.TOP, 0, 0);
        } else {
            menu.show(toolbar, Side.TOP, toolbar.getWidth(), 0);
        }
    }
}
