package com.prilelia.desktop.network.google

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.controller.drive.GoogleDriveService
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.stubs.GoogleDriveStub
import org.apache.http.entity.ByteArrayEntity
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

/** An attachment uploaded to the Drive of a Google account by GoogleDriveService, into its folder, against the stand-ins. */
@Tag("standins")
class GoogleDriveStandInTest {

    @AfterEach
    fun tearDown() {
        Database.getInstance().close3()
    }

    @Test
    fun uploadsAttachmentsIntoOneFolder() {
        val drive = StandIns.server.stub<GoogleDriveStub>()
        TestDatabase.open()
        val account = StandIns.googleAccount()
        val service = GoogleDriveService.getInstance(ConvertTranslations())

        val first = service.uploadAttachment(account, "agenda.txt", ByteArrayEntity("Agenda".toByteArray()), "text/plain", "Agenda", listOf("PrileLia"))
        val second = service.uploadAttachment(account, "minutes.txt", ByteArrayEntity("Minutes".toByteArray()), "text/plain", "Minutes", listOf("PrileLia"))

        val folder = drive.files.values.single { it.path("name").textValue() == "PrileLia" }
        assertEquals("application/vnd.google-apps.folder", folder.path("mimeType").textValue())
        for ((entity, text) in listOf(first to "Agenda", second to "Minutes")) {
            assertEquals(text, String(drive.contents[entity.fileId]!!))
            assertEquals(folder.path("id").textValue(), drive.files[entity.fileId]!!.path("parents")[0].textValue())
            assertEquals("text/plain", entity.mimeType)
        }
    }
}
