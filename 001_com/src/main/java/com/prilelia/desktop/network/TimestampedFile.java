package com.prilelia.desktop.network;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Date;

/**
 * A file or directory (a backup) with the time it was made.
 */
public final class TimestampedFile {

	public final File file;
	private final Date date;

	public TimestampedFile(File file, Date date) {
		this.file = file;
		this.date = date;
	}

	public File getFile() {
		return file;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * @return the IPv4 address of this computer in the local network (where other devices reach the local sync server), or the loopback address if there is none
	 */
	public static String localAddress() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}
}
