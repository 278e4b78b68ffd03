package com.prilelia.desktop.view.modularlayout

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.model.db.NodeColorBinding
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import javafx.scene.Node
import java.util.ResourceBundle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The layout as the main window keeps it: saved when edited (saveLayoutIntoDatabase), it is the one
 * loadLayoutFromDatabase gives after the database is opened again (else the Controller shows the default and the wizard).
 */
class ModularLayoutViewTest {

    @Test
    fun theSavedLayoutIsTheOneLoadedAfterAReopen() {
        TestFx.start()
        // A new in-memory name for each run, so no database left by an earlier test is found.
        val name = "memory:prilelia" + System.nanoTime()
        TestDatabase.open(name)
        val context = LayoutContext(ResourceBundle.getBundle("bundles.lang"), null, null)
        fun layoutView() = ModularLayoutView().apply {
            viewsRegistry.register(ModularLayoutView.ERROR_NODE_ID, "Error") { _, binding -> ErrorNode(context, binding) }
        }
        val saved = layoutView()
        for (kind in listOf("calendarList", "mainCalendarView")) {
            saved.mainModule.addChild(ModuleLeaf<Node>(saved, kind, saved.viewsRegistry.createView(kind, null, NodeColorBinding())))
        }
        saved.saveLayoutIntoDatabase()
        // Closes and opens the same named database, so the layout can come only from its rows and
        // not from the view that saved it.
        Database.getInstance().close()
        TestDatabase.open(name, false)

        val loaded = layoutView()
        assertTrue(loaded.loadLayoutFromDatabase())
        // The loaded root must be a SplitContainer holding both leaves in their saved order; any
        // other root fails the cast.
        assertEquals(listOf("calendarList", "mainCalendarView"),
            (loaded.mainModule as SplitContainer).groups.flatMap { it.nodes }.map { (it as ModuleLeaf<*>).kind })
    }
}
