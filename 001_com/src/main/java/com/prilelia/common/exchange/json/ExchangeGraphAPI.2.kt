package com.prilelia.common.exchange.json

import com.prilelia.common.account.OAuth2Provider
import app.content.AttachmentToolbar
import okhttp3.Request
import org.joda.time.LocalDate

class ExchangeGraphAPI{
    companion object{
        val endSyncRange: LocalDate = monthRangeManager.getMonthRange(5).endDate
    }
}

fun Request.Builder.authenticate(account:OAuth2Provider, contentResolver: AttachmentToolbar): Request.Builder {
    account.authenticateOAuth2(contentResolver, false)
    return this.addHeader("Authorization", "Bearer ${account.getOauth2accesstoken(contentResolver)}")
}
