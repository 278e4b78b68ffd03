/*
 * Function object that deletes an entity through the Database singleton's deleteEntity call.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.PrimaryKeyed

internal object DbRemover : (PrimaryKeyed)->Unit {
    override fun invoke(entity: PrimaryKeyed) {
        Database.getInstance().deleteEntity(entity)
    }
}
