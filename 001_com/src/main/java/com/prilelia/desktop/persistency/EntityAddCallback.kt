/*
 * Callback that hands each entity to the shared Database instance's save method.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.PrimaryKeyed

object EntityAddCallback: (PrimaryKeyed) -> Unit
{
    override fun invoke(obj: PrimaryKeyed) {
        Database.getInstance().save(obj)
    }
}
