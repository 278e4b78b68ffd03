/*
 * Pulls the account's master categories from the Graph client, turns each into an ExchangeCategory
 * with a locally resolved color code, and reconciles them against the categories already held in
 * ExchangeCalendarSyncManager for the same account and account type. ListSyncer does the pairing
 * and hands additions, updates and removals to an ExchangeCategorySyncCallback, which changes the
 * shared store.
 */
package com.prilelia.common.exchange

import com.prilelia.common.exchange.json.ExchangeGraphAPI
import com.prilelia.common.formatting.ListSyncer
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.ExchangeCategory
import javafx.scene.paint.Color

/**
 * fkAccount and accountType scope both the newly built entries and the stored categories they are
 * compared against.
 */
class ExchangeCategorySync(private val graphServiceClient: ExchangeGraphAPI, private val fkAccount: Int, private val accountType: ExchangeCategory.AccountType) {
    fun syncCategories() {
        val masterCategories = graphServiceClient.getMasterCategories()
        // Any color name outside preset0 to preset24, including a null color, falls through to the
        // else branch and gets 0.
        val list = masterCategories.map {GraphExchangeCategory->
            // Graph categories carry a preset name instead of a color value
            val colorCode = when (GraphExchangeCategory.color) {
                "preset0" -> DialogUtils.colorToInt(Color.RED)
                "preset1" -> DialogUtils.PRESET1_COLOR
                "preset2" -> DialogUtils.PRESET2_COLOR
                "preset3" -> DialogUtils.PRESET3_COLOR
                "preset4" -> DialogUtils.colorToInt(Color.GREEN)
                "preset5" -> DialogUtils.PRESET5_COLOR
                "preset6" -> DialogUtils.PRESET6_COLOR
                "preset7" -> DialogUtils.colorToInt(Color.BLUE)
                "preset8" -> DialogUtils.PRESET8_COLOR
                "preset9" -> DialogUtils.PRESET9_COLOR
                "preset10" -> DialogUtils.PRESET10_COLOR
                "preset11" -> DialogUtils.PRESET11_COLOR
                "preset12" -> DialogUtils.colorToInt(Color.GRAY)
                "preset13" -> DialogUtils.PRESET13_COLOR
                "preset14" -> DialogUtils.colorToInt(Color.BLACK)
                "preset15" -> DialogUtils.PRESET15_COLOR
                "preset16" -> DialogUtils.PRESET16_COLOR
                "preset17" -> DialogUtils.PRESET17_COLOR
                "preset18" -> DialogUtils.PRESET18_COLOR
                "preset19" -> DialogUtils.PRESET19_COLOR
                "preset20" -> DialogUtils.PRESET20_COLOR
                "preset21" -> DialogUtils.PRESET21_COLOR
                "preset22" -> DialogUtils.PRESET11_COLOR
                "preset23" -> DialogUtils.PRESET23_COLOR
                "preset24" -> DialogUtils.PRESET24_COLOR
                else -> 0
            }
            // The Graph category id becomes the guid, which the callback later uses to pair
            // received and stored entries.
            ExchangeCategory(fkAccount, accountType, GraphExchangeCategory.displayName, colorCode, null, GraphExchangeCategory.id) }
        // Only stored categories of this account and type take part, so categories belonging to
        // other accounts or types are never removed or updated by this sync.
        val ourCategories = ExchangeCalendarSyncManager.exchangeCategories.items.filter { it.fkAccount==fkAccount && it.accountType==accountType}.toList()
        ListSyncer.syncLists(list, ourCategories, ExchangeCategorySyncCallback())

    }


}
