package com.prilelia.desktop.controller

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.lang.reflect.Proxy
import java.util.ResourceBundle
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The timed sync of the main window (AutoSyncTask, as Controller.initialize starts it) and Settings > Sync's "automatic sync". */
class AutoSyncTaskTest {

    @AfterEach
    fun tearDown() = Database.getInstance().close()

    @Test
    fun aTimedSyncStartsOnlyWhileAutomaticSyncIsOn() {
        TestFx.start()
        TestDatabase.open()
        val syncs = ArrayList<Any?>()
        val actions = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CalendarActionsManager::class.java)) { _, method, args ->
            if (method.name == "startSync") syncs.add(args[1])
            null
        } as CalendarActionsManager
        val task = AutoSyncTask.getInstance(LayoutContext(ResourceBundle.getBundle("bundles.lang"), null, actions))

        PropertyUtils.setBooleanProperty("autosync", false)
        task.run()
        PropertyUtils.setBooleanProperty("autosync", true)
        task.run()

        TestFx.onFxThread {}
        assertEquals(listOf(SyncType.SYNC_TIMED), syncs)
    }
}
