/*
 * Shows each backup file in a list as a row with its timestamp and absolute path, plus a button
 * that verifies the backup database and reports the outcome in a dialog. The row layout is loaded
 * from FXML on the first non-empty update, with the cell itself as controller so the annotated
 * fields are injected, and later updates reuse those nodes.
 */
package com.prilelia.desktop.view.backups;

import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.network.TimestampedFile;
import com.prilelia.desktop.persistency.Database;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class BackupListCell extends ListCell<TimestampedFile> {
   @FXML
   public HBox hBox;
   @FXML
   public Pane rootPane;
   @FXML
   public Label labelName;
   @FXML
   public Label labelSubtitle;
   @FXML
   public Button buttonCheck;
   private FXMLLoader loader;
   private ResourceBundle bundle;

   public BackupListCell(ResourceBundle bundle) {
      this.bundle = bundle;
   }

   @Override
   protected void updateItem(TimestampedFile backup, boolean empty) {
      super.updateItem(backup, empty);
      if (!empty && backup != null) {
         // ListView reuses cells across items, so the FXML is loaded only once per cell and its
         // injected nodes serve every later item.
         if (this.loader == null) {
            this.loader = new FXMLLoader(this.getClass().getResource("/com/prilelia/desktop/controller/singlebackuplistentry.fxml"));
            this.loader.setController(this);
            this.loader.setResources(this.bundle);

            try {
               this.loader.load();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         // The timestamp uses the default locale's date-time format.
         this.labelName.setText(DateFormat.getDateTimeInstance().format(backup.getDate()));
         this.labelSubtitle.setText(backup.getFile().getAbsolutePath());
         // The handler is replaced on every update, so the button always checks the backup
         // currently shown rather than one the cell displayed earlier.
         this.buttonCheck.setOnAction((event) -> {
            try {
               Database.verifyDatabase(backup);
               Alert alert = new Alert(Alert.AlertType.INFORMATION);
               alert.setTitle(this.bundle.getString("information"));
               alert.setHeaderText(this.bundle.getString("backupvalid"));
               ButtonType okButton = new ButtonType(this.bundle.getString("OK"));
               alert.getButtonTypes().setAll(new ButtonType[]{okButton});
               alert.showAndWait();
            } catch (SQLException e) {
               e.printStackTrace();
               Alert errorAlert = new Alert(Alert.AlertType.ERROR);
               errorAlert.setTitle(this.bundle.getString("error"));
               errorAlert.setHeaderText(ContactTextUtils.formatMessage(this.bundle.getString("cannotopenbackup"), new Object[]{e.toString()}));
               ButtonType okButton = new ButtonType(this.bundle.getString("OK"));
               errorAlert.getButtonTypes().setAll(new ButtonType[]{okButton});
               errorAlert.showAndWait();
            }
         });
         this.setText(null);
         this.setGraphic(this.rootPane);
      } else {
         // Clearing the graphic keeps a reused cell from showing a stale row for an empty or null
         // item.
         this.setText(null);
         this.setGraphic(null);
      }

   }
}
