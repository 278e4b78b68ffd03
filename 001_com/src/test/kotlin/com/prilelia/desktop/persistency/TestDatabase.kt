package com.prilelia.desktop.persistency

import com.prilelia.desktop.controller.SqlMigrations
import com.prilelia.desktop.model.db.AccountManager
import org.apache.derby.jdbc.EmbeddedDataSource
import java.util.Collections
import java.util.GregorianCalendar
import java.util.ResourceBundle
import java.util.TimeZone

/** Opens an in-memory database the way PrileLia.openDatabase does (a new one is created and migrated). */
object TestDatabase {

    fun open(name: String = "memory:prilelia" + System.nanoTime(), create: Boolean = true): Database {
        val db = Database.getInstance()
        val ds = EmbeddedDataSource()
        ds.databaseName = name
        ds.user = "sa"
        ds.password = "CGDesktopDB"
        ds.createDatabase = "create"
        ds.connectionAttributes = "territory=en"
        db.connect(ds)
        if (create) {
            SqlMigrations.migrate(ds, 0)
            db.execute("INSERT INTO DbProperty(name,value) VALUES('DBVERSION', '" + SqlMigrations.latestVersion + "')", Collections.emptyList<Any>())
        }
        db.calendar = GregorianCalendar(TimeZone.getTimeZone("Pacific/Auckland"))
        return db
    }

    /** A new database and the program's data manager on it, with no accounts, as a first start has them. */
    fun openDataManager(bundle: ResourceBundle): CalendarDataManager {
        open()
        CalendarDataManager.instance = null
        AccountManager.getInstance(bundle).reset()
        return CalendarDataManager.getInstance(bundle, null)
    }
}
