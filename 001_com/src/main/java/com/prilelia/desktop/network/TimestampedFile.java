package com.prilelia.desktop.network;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;

/**
 * A file (e.g. a database backup) with the time it was made.
 */
public class TimestampedFile {

	private final File file;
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
	 * @return the address of this computer in the local network, as other devices reach its sync server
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
			return InetAddress.getLocalHost().getHostAddress();
		} catch (SocketException | UnknownHostException e) {
			e.printStackTrace();
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
