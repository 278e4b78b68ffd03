package com.prilelia.desktop.network.imap

/**
 * Prints a given error and wakes up all threads waiting on the lock.
 */
internal class WaitNotifyCallback(private val lock: Any) : (Throwable?) -> Unit {
	/**
	 * A null error means success; waiting threads are woken either way.
	 */
	override fun invoke(error: Throwable?) {
		if (error != null) {
			error.printStackTrace()
		}
		synchronized(lock) {
			(lock as Object).notifyAll()
		}
	}
}
