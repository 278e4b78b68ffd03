package com.prilelia.common.exchange.json

import com.prilelia.desktop.controller.AppUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The Graph JSON names of events and checklist items as ExchangeGraphAPI's mappers read and write them
 * (a name the API does not use loses the value without an error).
 */
class GraphJsonTest {

    @Test
    fun eventsAndChecklistItemsKeepTheGraphNamesBothWays() {
        // The read must not fail on names such as "@odata.etag" and "seriesMasterId" that no
        // assert checks.
        val event = AppUtils.createMapper().readValue("""{"@odata.etag":"W/1","id":"e1","subject":"Dentist","isAllDay":true,
            "isReminderOn":false,"reminderMinutesBeforeStart":15,"categories":["Holiday"],"seriesMasterId":"m1",
            "start":{"dateTime":"2017-04-15T00:00:00.0000000","timeZone":"UTC"},"body":{"contentType":"text","content":"Bring card"},
            "location":{"displayName":"Main St"},"attendees":[{"type":"required","emailAddress":{"address":"bo@example.org"},
            "status":{"response":"accepted"}}]}""", ResultGraphEvent::class.java)
        assertEquals(true, event.isAllDay)
        assertEquals(false, event.isReminderOn)
        assertEquals(15, event.reminderMinutesBeforeStart)
        assertEquals("Holiday", event.categories!!.single())
        assertEquals("2017-04-15T00:00:00.0000000", event.start!!.dateTime)
        assertEquals("Bring card", event.body!!.content)
        assertEquals("Main St", event.location!!.displayName)
        assertEquals("accepted", event.attendees!!.single().status!!.response)

        val written = AppUtils.createMapperNonNull().writeValueAsString(GraphEvent().also { it.subject = "Dentist"; it.isAllDay = true })
        // Under bean naming a boolean called isAllDay can come out as "allDay", and Graph would
        // drop it; createMapperNonNull must also leave unset fields out, so no "null" appears.
        assertTrue(written.contains("\"isAllDay\":true") && !written.contains("\"allDay\"") && !written.contains("null"), written)
        // The attachment's kind must go out under "@odata.type", the name Graph uses to tell
        // attachment kinds apart.
        assertTrue(AppUtils.createMapperNonNull().writeValueAsString(GraphFileAttachment().also { it.type = "#microsoft.graph.fileAttachment" })
                .contains("\"@odata.type\":\"#microsoft.graph.fileAttachment\""))

        val item = AppUtils.createMapper().readValue("""{"id":"c1","displayName":"Milk","isChecked":true}""", GraphCheckListItem::class.java)
        assertTrue(item.isChecked)
        // The plain mapper writes too, so "isChecked" has to hold on the way back as well.
        val itemJson = AppUtils.createMapper().writeValueAsString(item)
        assertTrue(itemJson.contains("\"isChecked\":true"), itemJson)
        assertFalse(itemJson.contains("\"checked\""), itemJson)
    }
}
