/*
 * Declares the templates API as a sync entity, adding no members.
 */
package com.prilelia.desktop.network.calengooserver.templates

import com.prilelia.desktop.network.calengooserver.sync.SyncEntity

interface TemplatesApi: SyncEntity
