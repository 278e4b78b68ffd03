/*
 * Backs the history window: it lists stored History rows of one category from the database, sorted
 * by a per-category setting, and reports a clicked entry to the listener. setCategory is the
 * reload point, and clear, sort and delete each change the database or settings and then call it
 * again. The FXML loader calls initialize, then setCategory and setHistoryListener must be called
 * before the user picks an entry.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.History;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.sun.javafx.collections.ObservableListWrapper;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class HistoryController implements Initializable {

    public ListView<History> listViewHistory;
    public Label labelNoHistory;

    private HistoryEntryListener historyListener;
    private int category;

    private ResourceBundle bundle;

    @Override
    public void initialize(URL location, ResourceBundle bundle) {
        this.bundle = bundle;
        Map<KeyCombination, Runnable> map = new HashMap<>();
        // Escape closes the window. The scene property is passed because the list may not be in a
        // scene yet during initialize.
        map.put(new KeyCodeCombination(KeyCode.ESCAPE), () -> onCancel(null));
        Utils.bindAccelerators(listViewHistory.sceneProperty(), map);

        // Multiple selection lets a right-click delete several entries at once.
        listViewHistory.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    public void onClear(ActionEvent actionEvent) {
        // Deletes every row of the current category, then reloads the now-empty list.
        Database.getInstance().deleteWhereArgs("category=?", History.class, String.valueOf(category));
        setCategory(category);
    }

    public void onSort(ActionEvent actionEvent) {
        DialogUtils.showOptionDialog(index -> {
            // The chosen option index is stored per category, for example under
            // "historysortorder3". setCategory maps 1 to text order and any other value to newest
            // first.
            PropertyUtils.setIntegerProperty("historysortorder" + category, index);
            setCategory(category);
        }, new String[]{bundle.getString("historySortOptions0"), bundle.getString("historySortOptions1")});
    }

    public void onCancel(ActionEvent actionEvent) {
        listViewHistory.getScene().getWindow().hide();
    }

    public void onHistoryEntrySelected(MouseEvent mouseEvent) {
        // Only a plain left-click with a selection picks an entry. Clicks with a modifier key just
        // change the selection.
        if (mouseEvent.getButton() == MouseButton.PRIMARY && !mouseEvent.isShiftDown() && !mouseEvent.isControlDown() && !mouseEvent.isMetaDown() && !mouseEvent.isAltDown()
                && listViewHistory.getSelectionModel().getSelectedItem() != null) {
            historyListener.historyEntrySelected(listViewHistory.getSelectionModel().getSelectedItem());
            // The hide is posted from a new thread through runLater, so it runs after the current
            // event handling ends.
            new Thread(() -> Platform.runLater(() -> listViewHistory.getScene().getWindow().hide())).start();
        }
        else if (mouseEvent.getButton() == MouseButton.SECONDARY) {
            // Selected items are read at click time. Delete removes each one by pk and then
            // reloads.
            ObservableList<History> items = listViewHistory.getSelectionModel().getSelectedItems();
            ContextMenu contextMenu = new ContextMenu();
            MenuItem delete = new MenuItem(bundle.getString("delete"));
            delete.setOnAction(actionEvent -> {
                for (History item : items) {
                    Database.getInstance().deleteWhereArgs("pk=?", History.class, String.valueOf(item.getPk()));
                }
                setCategory(category);
            });
            contextMenu.getItems().add(delete);
            contextMenu.getItems().add(new SeparatorMenuItem());
            // Cancel has no action; choosing it only dismisses the menu.
            contextMenu.getItems().add(new MenuItem(bundle.getString("cancel")));
            contextMenu.show(listViewHistory, mouseEvent.getScreenX(), mouseEvent.getScreenY());
        }
    }

    public void setCategory(int category) {
        this.category = category;

        // Sort order 1 builds "category=? ORDER BY text ASC". Order 0 or any other value lists by
        // pk descending, so the newest rows come first.
        int sortOrder = PropertyUtils.getIntegerProperty("historysortorder" + category, 0);
        String orderBy;
        switch (sortOrder) {
            case 1:
                orderBy = "ORDER BY text ASC";
                break;
            default:
                orderBy = "ORDER BY pk DESC";
                break;
        }
        List<History> history = Database.getInstance().selectWhereArgs(History.class, "category=? " + orderBy, category);
        listViewHistory.setItems(new ObservableListWrapper<>(history));
        listViewHistory.setCellFactory(new HistoryCellFactory(this));
        // The placeholder label shows only when the category has no rows.
        labelNoHistory.setVisible(history.size() == 0);
    }

    public void setHistoryListener(HistoryEntryListener listener) {
        this.historyListener = listener;
    }
}
