/*
 * Renders one task as a clickable, draggable row in a calendar view: a 16-pixel completion box,
 * the task title with optional due-date and reminder-time prefixes, and the task's icons. The
 * constructor reads display preferences, builds the row into the inherited content box, and wires
 * clicks and dragging. redraw rebuilds the row for the registered preference keys. The selected
 * flag is kept in step with the data manager through a listener on its list-change notifier.
 */
package com.prilelia.desktop.view;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.ChangeObserver2;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.CalendarEventStore;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import app.content.UiUtils;

import unnamed.PrileLiaHelper;

import java.util.Date;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class TextTaskView extends TextItemView implements Redrawable, TaskView2 {

	private GTasksTask task;
	private CalendarActionsManager actionsManager;
	private boolean showDueDate;
	private Date dueDate;
	private TasksAccount tasksAccount;
	private LayoutContext modularLayout;
	private HBox taskRow;
	/**
	 * Runs on every list change: it re-reads the task's selection state and restyles only when
	 * that state differs from the cached flag, so unrelated changes cause no style update.
	 */
	private final ChangeObserver2 preferenceListener = () -> {
		boolean sel = dataManager.isSelected(task);
		if (sel != selected) {
			selected = sel;
			updateStyle();
		}
	};

	public TextTaskView(final CalendarDataManager dataManager, final GTasksTask task,
			final CalendarActionsManager actionsManager, final boolean showDueDate,
			final boolean groupedByDueDate, final Date dueDate,
			TasksAccount tasksAccount, LayoutContext modularLayout) {
		super(dataManager);

		this.task = task;
		this.actionsManager = actionsManager;
		this.showDueDate = showDueDate;
		this.dueDate = dueDate;
		this.tasksAccount = tasksAccount;
		this.modularLayout = modularLayout;


		// When true, the row shows the colored background bar, and its text and checkbox border
		// use white or the overdue color instead of the task color.
		highlighted = PropertyUtils.getBooleanPropertyOrDefault("tasksswbackgroundbar", true);
		// Registers this view against these four keys; redraw then re-reads the bar flag and
		// rebuilds the row, so the title prefixes, font and bar follow the settings without a new
		// view.
		PropertyUtils.registerRedrawableForKeys(this,
				"tasksswbackgroundbar",
				"tasksfontcalviews",
				"tasksshowduedatecalviews",
				"tasksshowremtimecalviews");

		// The order matters: highlighted must already be set because buildRow picks its colors
		// from it, and the row must exist before padding and style are applied.
		buildRow(task, dataManager, contentBox, showDueDate, groupedByDueDate);
		setupPadding();
		updateStyle();

		// A click anywhere on the row opens the task editor. The checkbox consumes its own single
		// primary clicks, so those toggle completion instead.
		setOnMouseClicked(event -> {
            actionsManager.editTask(task, null);
            ((MouseEvent) event).consume();
        });

		if (PropertyUtils.getBooleanPropertyOrDefault("dragdrop", true)) {

			// DragDropContainer state is recorded only when the drag starts from a different node
			// than the stored one. It captures this node's parent pane, its index there and its
			// layout position as the offset. The dragboard carries the display title both as plain
			// text and under the app's own data format.
			this.setOnDragDetected(event -> {
                Dragboard db = this.startDragAndDrop(TransferMode.ANY);
                db.setDragView(PrileLiaHelper.snapshotRegion(this, 0));
                if (DragDropContainer.draggedNode!=this) {
					DragDropContainer.draggedNode = this;
					DragDropContainer.targetPane = (Pane)this.getParent();
					DragDropContainer.insertIndex = ((Pane)this.getParent()).getChildren().indexOf(this);
					DragDropContainer.dragOffset = new Point2D(this.getLayoutX(), getLayoutY());
				}

                String event1 = task.getDisplayTitle(dataManager);
                ClipboardContent content = new ClipboardContent();
                content.putString(event1);
                content.put(DragDropContainer.prileliaDataFormat, event1);
                db.setContent(content);

                event.consume();
            });
		}

		// Read once here. After that, preferenceListener keeps it current.
		selected = dataManager.isSelected(task);

		dataManager.listChangeNotifier.addListener(preferenceListener);


	}

	

	@Override
	protected final int getBackgroundColor() {
		// The row color comes from the task's list, not from the task itself.
		return task.get_thistaskslist().getColor();
	}
	
	private void buildRow(final GTasksTask task, final CalendarDataManager dataManager, VBox node,
						  boolean showDueDate, boolean groupedByDueDate) {
		String mytitle = task.getDisplayTitle(dataManager);

		// Prefixes are prepended, so a due-date label D followed by a reminder time T gives "(T)
		// (D) Title".
		if (PropertyUtils.getBooleanPropertyOrDefault("tasksshowduedatecalviews", false)) {
			if (task.isHasDueDate()) {
                mytitle = "(" + task.getDueDateLabel(dataManager) + ") " + mytitle;
			}
		}

		if (PropertyUtils.getBooleanPropertyOrDefault("tasksshowremtimecalviews", false)) {
			if (task.isHasReminders()) {
				List<Date> reminders = task.getReminders(dataManager.getTimeZone(), dataManager, true, dataManager.getCalendar());
				if (reminders != null) {
					// Only the first reminder that falls on the same day as dueDate adds its time.
					// Reminders on other days are skipped, and break stops after one prefix.
					for (Date reminder : reminders) {
						if (!dataManager.isOnDifferentDays(reminder, dueDate)) {
                            mytitle = "(" + CalendarEventStore.createTimeFormat(dataManager.getTimeZone()).format(reminder) + ") " + mytitle;
							break;
						}
					}
				}
			}
		}


		//colored text
		Color colorTextTask = DialogUtils.toColor(task.getColor());
		Color textColor = Color.WHITE;
		if (task.isOverdueColor(dataManager.getNow(), dataManager)) {
			textColor = DialogUtils.toColor(PropertyUtils.getColorProperty("taskscolorfontoverduecolored", -65536));
		}
		// With the bar on, the text is white or the overdue color. With the bar off, the text
		// takes the task color, so it stays readable without a background.
		Region textlabel = DialogUtils.createTextRegion(mytitle, PropertyUtils.getFontProperty("tasksfontcalviews", "13:0"), highlighted ? textColor : colorTextTask, showDueDate, groupedByDueDate);

		if (task.isCompleted()) {
			textlabel.getStyleClass().add("strikethrough");
		}
		if (task.isOverdueColor(dataManager.getNow(), dataManager)) {
			textlabel.getStyleClass().add("overdue-text-task");
		}

		taskRow = new HBox();

		Pane checkBoxRegion = new Pane();
		Border border = new Border(new BorderStroke(highlighted?textColor:colorTextTask,
				BorderStrokeStyle.SOLID, null, new BorderWidths(1), new Insets(3)));

		checkBoxRegion.setBorder(border);

		checkBoxRegion.setMinSize(16,16);
		checkBoxRegion.setPrefSize(16,16);
		checkBoxRegion.setMaxSize(16,16);

		// Only a single primary click toggles completion. Consuming it keeps the row's own click
		// handler from also opening the editor.
		checkBoxRegion.setOnMouseClicked(e -> {
			MouseEvent mouseEvent = (MouseEvent)e;
			if (mouseEvent.getClickCount()==1
					&&mouseEvent.getButton()== MouseButton.PRIMARY) {
				task.setCompletedAndPerformUpload(!task.isCompleted(), new UiUtils<>(), new ConvertTranslations(), dataManager, true);
				mouseEvent.consume();
			}
		});

		taskRow.getChildren().add(checkBoxRegion);
		taskRow.setAlignment(Pos.CENTER_LEFT);

		taskRow.getChildren().add(textlabel);
		textlabel.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(textlabel, Priority.ALWAYS);

		ColorAdjust colorAdjust = null;
		// Icons get the shared color adjustment only when the bar is off. Null leaves them
		// unchanged on the bar.
		if (!highlighted) {
			colorAdjust = DialogUtils.iconColorAdjust;
		}

		taskRow.getChildren().addAll(EventDisplayHelper.getTaskIcons(task, colorAdjust, tasksAccount));

		node.getChildren().add(taskRow);


	}

	@Override
	public GTasksTask getTask() {
		return this.task;
	}

	@Override
	public void redraw() {
		// Clears the background so updateStyle paints it from the fresh highlighted value. It then
		// replaces the old row with a rebuilt one appended to contentBox.
		highlighted = PropertyUtils.getBooleanPropertyOrDefault("tasksswbackgroundbar", true);
		contentBox.setBackground(null);
		updateStyle();

		contentBox.getChildren().remove(taskRow);
		buildRow(task, dataManager, contentBox, showDueDate, true);
	}

}
