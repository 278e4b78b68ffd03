/*
 * Renders rows of the calendar tree and handles calendars dragged onto them. Calendar rows show a
 * checkbox in the calendar's colour bound to the item's selection, folder rows show the folder
 * name, and other rows are bold. A drop reorders calendars either inside a folder or within the
 * list chosen by the view's display-mode combo box, then saves the new order through the view.
 * Dropping onto a folder row adds the calendar to that folder. getDropState applies the same mode
 * and account rules to tell the drag code which flags a row accepts.
 */
package com.prilelia.desktop.view.calendars;

import com.prilelia.desktop.foundation.CalendarDragPreview;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.view.CalendarTreeItem;
import com.prilelia.desktop.view.templates.DragDropCheckBoxTreeCell;
import com.prilelia.desktop.view.templates.DragDropGraphic;
import com.prilelia.desktop.view.templates.DropState;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeCell;
import javafx.scene.input.DragEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CalendarTreeCell extends DragDropCheckBoxTreeCell {

  private TreeCellFactory cellFactory;
  
  CalendarTreeCell(TreeCellFactory cellFactory) {
    this.cellFactory = cellFactory;
  }
  
  @Override
  public final void handleDrop(@NotNull DragDropGraphic.Pos pos, @NotNull DragEvent event) {
    if (DragDropContainer.preview instanceof CalendarDragPreview
        ) {
      if (this.getTreeItem() instanceof CalendarTreeItem) {
        var preview = ((CalendarDragPreview) DragDropContainer.preview);
        var draggedCal = preview.calendar;
        var target = ((CalendarTreeItem) this.getTreeItem()).calendar;
        
        // When the target calendar sits inside a folder, the folder's calendars are resolved by pk
        // and ordered by stored sort order, then the dragged calendar is placed before or after
        // the target.
        if (this.getTreeItem().getParent() instanceof CalendarFolderTreeItem) {
          var folderItem = (CalendarFolderTreeItem) this.getTreeItem().getParent();
          var folder = folderItem.calendarFolder;
          List<Calendar> orderedCalendars = folder
            .getCalendarPksSet().stream()
            .map(pk -> cellFactory.view.programSettings.database.getCalendarByPk(pk))
            .sorted(Comparator.comparingInt(Calendar::getSortOrder))
            .collect(Collectors.toList());
          
          var targetIndex = orderedCalendars.stream()
              .map(cal -> cal.getPk())
              .collect(Collectors.toList())
              .indexOf(target.getPk());
          
          // Example: folder [A,B,C,D], A dropped below C. The target index 2 becomes 3, and A's
          // old index 0 is lower, so it becomes 2. Removing A gives [B,C,D], and inserting at 2
          // gives [B,C,A,D].
          if (pos == DragDropGraphic.Pos.BELOW) {
            targetIndex++;
          }

          // Removing an earlier entry shifts later ones left by one, hence the decrement. A
          // calendar coming from outside the folder is simply inserted.
          if (orderedCalendars.contains(draggedCal)) {
            final var oldIndex = orderedCalendars.indexOf(draggedCal);
            if (oldIndex < targetIndex) {
              targetIndex--;
            }            
            orderedCalendars.remove(draggedCal);
          }

          orderedCalendars.add(targetIndex, draggedCal);

          // Only the folder's calendars are renumbered. The dragged calendar is then added to the
          // folder, the folder is saved and the tree is rebuilt.
          cellFactory.view.saveCalendarSortOrder(orderedCalendars);
          folder.addCalendar(draggedCal);
          cellFactory.view.programSettings.database.addFolder(folder);
          
          cellFactory.view.populateTree(cellFactory.item);
          
        } else {
          List<Calendar> calendarList;
          // Mode index 0 groups by account, so reordering stays within the dragged calendar's
          // account. Other modes reorder the full sorted list.
          if (cellFactory.view.comboBoxDisplayMode.getSelectionModel().getSelectedIndex() == 0) {
            var account = cellFactory.view.programSettings.database.getAccountOfCalendar(draggedCal);
            calendarList = cellFactory.view.programSettings.database.getAccountCalendars(account);
          } else {
            calendarList = cellFactory.view.programSettings.database.getSortedCalendars();
          }
          // The dragged calendar is removed by pk first, so the target's index found below already
          // reflects its absence.
          calendarList.removeIf(cal -> {
            if (cal.getPk() == draggedCal.getPk()) {
              return true;
            } else {
              return false;
            }
          });
          // ABOVE inserts at the target's index and any other position inserts right after it. The
          // loop stops at the first match.
          for (int i = 0; i< calendarList.size(); i++) {
            var cal = calendarList.get(i);
            if (cal.getPk() == target.getPk()) {
              if (pos == DragDropGraphic.Pos.ABOVE) {
                calendarList.add(i, draggedCal);
              } else {
                calendarList.add(i+1, draggedCal);
              }
              break;
            }
          }
          
          cellFactory.view.saveCalendarSortOrder(calendarList);
          
        }

        
      } else if (this.getTreeItem() instanceof CalendarFolderTreeItem) {
        var folderItem = (CalendarFolderTreeItem) this.getTreeItem();
        var preview = ((CalendarDragPreview) DragDropContainer.preview);
        var draggedCal = preview.calendar;
        
        var folder = folderItem.calendarFolder;
        folder.addCalendar(draggedCal);
        
        cellFactory.view.programSettings.database.addFolder(folder);
        cellFactory.view.populateTree(cellFactory.item);
      }
    }
  }

  @NotNull
  @Override
  public final DropState getDropState(@NotNull TreeCell treeCell) {
    if (DragDropContainer.preview instanceof CalendarDragPreview) {
      var preview = ((CalendarDragPreview) DragDropContainer.preview);
      var draggedCal = preview.calendar;
      // Folder rows accept all three flags.
      if (this.getTreeItem() instanceof CalendarFolderTreeItem) {
        return new DropState(true, true, true);
      } else {
        if (cellFactory.view.comboBoxDisplayMode.getSelectionModel().getSelectedIndex() == 0) {
          // In account mode, a calendar row accepts a drop only from a calendar with an equal
          // fkAccount, and any other row accepts nothing.
          var acceptable = (this.getTreeItem() instanceof CalendarTreeItem) ? (((CalendarTreeItem) this.getTreeItem()).calendar.getFkAccount() == draggedCal.getFkAccount()) : false;
          return new DropState(false, acceptable, acceptable);
        } else {
          // Other display modes accept the last two flags on any non-folder row.
          return new DropState(false, true, true);
        }
      }
    } else {
      // Drags that are not calendars are refused on every row.
      return new DropState(false, false, false);
    }
  }

  @Nullable
  @Override
  public final String getRowText(Object o, boolean empty) {
    var text = (String) o;
    // Calendars whose account is not visible are shown in parentheses.
    if (!empty 
        && this.getTreeItem() instanceof CalendarTreeItem 
        && ((CalendarTreeItem) this.getTreeItem()).account != null
        && !((CalendarTreeItem) this.getTreeItem()).account.isVisible()) {
      return ("(" + text + ")");
    }
    
    // Folder rows ignore the item's value and show the folder name instead.
    if (this.getTreeItem() instanceof CalendarFolderTreeItem) {
      var item = (CalendarFolderTreeItem) this.getTreeItem();
      return "Folder: " + item.calendarFolder.getName();
    }
    
    return text;
  }

  @Nullable
  @Override
  public final Node createGraphic(Object o, boolean empty) {
    // A new checkbox is created on each update, and empty cells get no graphic.
    if (!empty) {
      var checkbox = new CheckBox();
      checkbox.setAllowIndeterminate(false);
      if (this.getTreeItem() instanceof CalendarTreeItem) {
        CalendarTreeItem item = (CalendarTreeItem) this.getTreeItem();
        // Calendar rows use the calendar colour as checkbox background. The cell style is set on
        // every update because cells are reused for different items.
        checkbox.getStyleClass().setAll("check-box", "calendarCheckBox");
        checkbox.setStyle("-fx-background: #" +
            DialogUtils.colorToHex(item.calendar.getColorInt()));
        this.setStyle("-fx-font-weight: normal");
      } else if (!(this.getTreeItem() instanceof CalendarFolderTreeItem)) {
        // Rows that are neither calendars nor folders get a plain checkbox and bold text.
        checkbox.getStyleClass().setAll("check-box");
        checkbox.setStyle("");
        this.setStyle("-fx-font-weight: bold");
      }
      
      if (this.getTreeItem() instanceof CheckBoxTreeItem) {
        // The bidirectional binding keeps clicks on the box and the tree item's selected state in
        // step with each other.
        checkbox.selectedProperty().bindBidirectional(((CheckBoxTreeItem) this.getTreeItem()).selectedProperty());
      }
      return checkbox;
    }
    return null;
  }

}
