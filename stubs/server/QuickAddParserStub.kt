// Stands in for the quick add parser of parser.example (forward.php): splits the posted text m into title, location
// and start time. The date part is found by the natural-language date parser Natty (in the user's time zone tz);
// of the rest, what follows the first " at " or " in " is the location ("Lunch with Anna at Cafe Luna tomorrow 12:30").
package com.prilelia.stubs

import com.joestelmach.natty.Parser
import java.util.TimeZone

class QuickAddParserStub : Stub {
    override val routes = listOf("parser.example/android/parser/forward.php")

    override fun handle(call: Call) {
        val text = call.form["m"].orEmpty().trim()
        val date = Parser(TimeZone.getTimeZone(call.form["tz"] ?: "UTC")).parse(text).firstOrNull()
        val rest = if (date == null) text else text.removeRange(date.position - 1, date.position - 1 + date.text.length)
        val words = Regex("\\s+(?:on|at)?\\s*$").replace(rest.trim(), "")
        val place = Regex("^(.*?)\\s+(?:at|in)\\s+(.*)$").find(words)
        call.json(mapOf("title" to (place?.groupValues?.get(1) ?: words), "location" to place?.groupValues?.get(2).orEmpty(),
            "startTime" to (date?.dates?.first()?.time?.div(1000) ?: 0L)))
    }
}
