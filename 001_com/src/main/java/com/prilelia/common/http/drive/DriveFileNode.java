/*
 * Pairs one Google Drive file with the client that listed it, so callers can walk a folder tree by
 * listing children and can add public link sharing to a file.
 */
package com.prilelia.common.http.drive;

import com.prilelia.common.json.googledrive.GoogleDriveFile;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class DriveFileNode {
	public final GoogleDriveFile file;
	private GoogleDriveClient client;

	public DriveFileNode(GoogleDriveFile f, GoogleDriveClient client) {
		this.file = f;
		this.client = client;
	}

	/**
	 * A null file stands for the root folder; the query is URL-encoded here because listFiles
	 * appends it unchanged.
	 */
	public final List<DriveFileNode> listChildren() throws UnsupportedEncodingException {
		return this.file != null ?
				this.client.listFiles(null, URLEncoder.encode("'" + this.file.id + "' in parents and trashed=false", "utf-8"))
			:
				this.client.listFiles(null, URLEncoder.encode("'root' in parents and trashed=false", "utf-8"));
	}

	/**
	 * file must be non-null; null permissions count as not shared, so makePublic is called.
	 */
	public final void ensureShared() {
		boolean anyone = false;
		if (this.file.permissions != null) {
			for (GoogleDriveFile.Permission p : this.file.permissions) {
				if (StringUtils.equals(p.type, "anyone")) {
					anyone = true;
					break;
				}
			}
		}
		if (!anyone) {
			this.client.makePublic(this.file.id);
		}
	}
}
