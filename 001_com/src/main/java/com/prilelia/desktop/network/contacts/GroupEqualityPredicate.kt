package com.prilelia.desktop.network.contacts

internal class GroupEqualityPredicate(private val target: EntryOwner) : (ContactGroupEntry) -> Boolean {
  override fun invoke(p1: ContactGroupEntry): Boolean = p1.owner == target
}
