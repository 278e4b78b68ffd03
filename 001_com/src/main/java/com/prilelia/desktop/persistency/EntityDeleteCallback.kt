/*
 * Callback that hands each entity to the shared Database instance's deleteEntity method.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.PrimaryKeyed

object EntityDeleteCallback: (PrimaryKeyed) -> Unit
{
    override fun invoke(obj: PrimaryKeyed) {
        Database.getInstance().deleteEntity(obj)
    }
}
