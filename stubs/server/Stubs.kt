// The list of the stand-ins that StubServer starts: a new stand-in is one file beside this one and one line here.
package com.prilelia.stubs

fun allStubs(): List<Stub> {
    val google = GoogleOAuthStub()
    val microsoft = MicrosoftOAuthStub()
    return listOf(
        google,
        GoogleCalendarStub(google),
        GoogleTasksStub(google),
        GooglePeopleStub(google),
        GoogleDriveStub(google),
        GmailStub(google),
        microsoft,
        ToodledoStub(),
        WeatherStub(),
        HolidaysStub(),
        QuickAddParserStub(),
        LocationSearchStub(),
        MailAutoconfigStub(),
        IconsStub(),
        AvatarsStub(),
        GraphStub(microsoft),
        LicenseStub(),
        AppServerStub(),
        PushServerStub(),
        VendorSiteStub(),
        VendorReportsStub(),
        ExchangeStub(microsoft),
        EvernoteStub(),
    )
}
