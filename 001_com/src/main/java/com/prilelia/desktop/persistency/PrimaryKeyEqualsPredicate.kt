/*
 * Predicate matching only entities whose pk equals the pk passed to the constructor.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.PrimaryKeyed

class PrimaryKeyEqualsPredicate(private val pk: Int): (PrimaryKeyed) -> Boolean
{
    override fun invoke(obj: PrimaryKeyed): Boolean {
        return obj.pk == pk
    }
}
