/*
 * A drag preview that applies a template to an event or a task and gives the drag image's size as
 * the preview size. A TemplateEvent writes its data into the event directly. A TemplateFolder
 * contributes only its first TemplateEvent child, and if the folder links its events, the folder
 * is also recorded on the event. Tasks receive only the title and comment, and only from a
 * TemplateEvent.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TemplateEvent;
import com.prilelia.desktop.model.db.TemplateFolder;
import com.prilelia.desktop.model.db.TemplateOrder;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.TemplatesManager;

import java.util.ResourceBundle;

import javafx.geometry.Dimension2D;
import javafx.scene.image.Image;

public final class TemplateApplier extends DragPreview {
	public TemplateOrder templateOrder;
	private Image image;
	private CalendarDataManager dataManager;

	public TemplateApplier(TemplateOrder templateOrder, Image image, CalendarDataManager dataManager) {
		this.templateOrder = templateOrder;
		this.image = image;
		this.dataManager = dataManager;
	}

	@Override
	public final void applyToEvent(Event event, ResourceBundle bundle, boolean keepTimes) {
		if(this.templateOrder instanceof TemplateEvent) {
			((TemplateEvent)this.templateOrder).writeDataIntoEvent(event, false, this.dataManager);
		} else if(this.templateOrder instanceof TemplateFolder) {
			TemplateFolder folder = (TemplateFolder)this.templateOrder;

			// Only the first template event of the folder is applied
			for (TemplateOrder order : TemplatesManager.getInstance().getChildOrders(folder)) {
				if (!(order instanceof TemplateEvent)) {
					continue;
				}

				TemplateEvent templateEvent = (TemplateEvent)order;
				templateEvent.writeDataIntoEvent(event, false, this.dataManager);

				// If the folder links events and keepTimes is false, the template's start time and
				// duration are also written into the event after its other data.
				if (!keepTimes && folder.isLinkedEvents()) {
					templateEvent.writeOnlyStartTimeIntoEvent(event, this.dataManager);
					templateEvent.writeOnlyDurationIntoEvent(event, this.dataManager);
				}

				break;
			}

			// This check sits outside the loop, so the folder is recorded on the event even when
			// the folder holds no TemplateEvent.
			if (folder.isLinkedEvents()) {
				event.set_templateFolderForNewEvent(folder);
			}
		}
	}

	@Override
	public final void applyToTask(GTasksTask googleTasksTask, ResourceBundle resourceBundle) {
		// When the template is a folder, the task is left unchanged.
		if(this.templateOrder instanceof TemplateEvent) {
			googleTasksTask.setTitle(((TemplateEvent)this.templateOrder).getTitle());
			googleTasksTask.setNote(((TemplateEvent)this.templateOrder).getComment());
		}

	}

	@Override
	public final Dimension2D getPreviewSize() {
		return new Dimension2D(this.image.getWidth(), this.image.getHeight());
	}
}
