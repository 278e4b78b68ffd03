package com.prilelia.desktop.view.templates

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.foundation.DefaultDragPreview
import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.foundation.TemplateApplier
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.TemplateEvent
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Date
import java.util.ResourceBundle
import javafx.scene.control.TreeView
import javafx.scene.input.DragEvent
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The templates list (TemplateTreePane) takes an event dragged from a calendar view. */
class TemplateTreeCellTest {

    @Test
    fun anEventDroppedBelowTheTemplatesBecomesOneTemplate() {
        TestFx.start()
        val db = TestDatabase.open()
        val bundle = ResourceBundle.getBundle("bundles.lang")
        CalendarDataManager.instance = null
        AccountManager.getInstance(bundle).reset()
        val data = CalendarDataManager.getInstance(bundle, null)
        val account = Account().apply { name = "Local"; accountType = Account.AccountType.LOCAL_CALENDAR; isVisible = true }
        AccountManager.getInstance(bundle).addAccount(account)
        val calendar = Calendar().apply { name = "Home"; fkAccount = account.pk; calendarType = Calendar.CalendarType.LOCAL; isSelected = true }
        data.addCalendar(calendar)
        val event = Event().apply { title = "Dentist"; fkCalendar = calendar.pk; startTime = Date(1_767_603_600_000L); endTime = Date(1_767_607_200_000L) }
        data.saveEvent(event)
        TemplatesManager.getInstance().reload()
        try {
            lateinit var pane: TemplateTreePane
            FxThread.runAndWait {
                pane = TemplateTreePane(TreeView(), LayoutContext(bundle, data, null))
                // the event's box in the view it is dragged from
                val view = Pane(Region())
                DragDropContainer.draggedNode = view.children[0] as Region
                DragDropContainer.targetPane = view
                DragDropContainer.draggedEvent = event
                DragDropContainer.preview = DefaultDragPreview()
                // dropped on the empty room below the list's templates
                TemplateTreeCell(pane).handleDrop(DragDropGraphic.Pos.NONE,
                    DragEvent(DragEvent.DRAG_DROPPED, null, 0.0, 0.0, 0.0, 0.0, null, null, null, null))
            }
            assertEquals(listOf("Dentist"), TemplatesManager.getInstance().events.map { it.title })
            assertEquals(listOf(0), db.selectWhere(TemplateEvent::class.java, "1=1", null).map { it.fkPrevEvent })

            // the template dragged in the list onto that empty room stays where it is
            FxThread.runAndWait {
                DragDropContainer.preview = TemplateApplier(TemplatesManager.getInstance().events.single(), null, data)
                TemplateTreeCell(pane).handleDrop(DragDropGraphic.Pos.NONE,
                    DragEvent(DragEvent.DRAG_DROPPED, null, 0.0, 0.0, 0.0, 0.0, null, null, null, null))
            }
            assertEquals(listOf("Dentist"), TemplatesManager.getInstance().events.map { it.title })
        } finally {
            db.close()
        }
    }
}
