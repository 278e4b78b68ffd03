package com.prilelia.desktop.network.calengooserver

import io.reactivex.Single
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers

/**
 * Receives the account ID once the server account exists and loads the devices connected to it.
 */
class ConnectedDevicesSubscriber(accountId: String?) {
    init {
        if (accountId != null) {
            Single.fromCallable { PrileLiaServerApi.downloadConnectedDevices() }
                .subscribeOn(Schedulers.io())
                .observeOn(JavaFxScheduler.platform())
                .subscribe({ devices -> PrileLiaServerApi.getConnectedDevices().setAll(devices) }, { it.printStackTrace() })
        }
    }
}
