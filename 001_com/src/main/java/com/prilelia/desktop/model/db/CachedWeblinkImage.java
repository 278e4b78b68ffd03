/*
 * Persists an image's raw bytes together with a URL and two flags, and lazily turns those bytes
 * into a JavaFX Image that is cached in memory only.
 */
package com.prilelia.desktop.model.db;

import java.io.ByteArrayInputStream;

import javafx.scene.image.Image;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Transient;

@Entity
public class CachedWeblinkImage implements PrimaryKeyed {
	
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	
	@Override
	public int getPk() {
		return pk;
	}
	@Override
	public void setPk(int pk) {
		this.pk = pk;
	}


	private String url;
	
	/**
	 * Stored as a blob column so the whole encoded image travels with the row.
	 */
	@Lob
	@Column(columnDefinition="blob")
	private byte[] image;
	
	private boolean systemIcon;
	
	private boolean hiddenByUser;

	/**
	 * Transient, so it is never persisted and is null after each load until get_JavaFXImage
	 * rebuilds it.
	 */
	@Transient
	private Image javafxImage;


	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public byte[] getImage() {
		return image;
	}


	public void setImage(byte[] image) {
		this.image = image;
	}
	
	
	/**
	 * Synchronized so concurrent callers share a single decoded Image; returns null while no bytes
	 * are set.
	 */
	public synchronized Image get_JavaFXImage() {
		if (getImage() == null) {
			return null;
		}
		
		if (javafxImage == null) {
			javafxImage = new Image(new ByteArrayInputStream(getImage()));
		}

		return javafxImage;
	}


	public boolean isSystemIcon() {
		return systemIcon;
	}


	public void setSystemIcon(boolean systemIcon) {
		this.systemIcon = systemIcon;
	}


	public boolean isHiddenByUser() {
		return hiddenByUser;
	}


	public void setHiddenByUser(boolean hiddenByUser) {
		this.hiddenByUser = hiddenByUser;
	}
	
	

}
