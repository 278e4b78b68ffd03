package com.prilelia.desktop.foundation;

public enum Utils$InstallationType {
	
	JAR("version.json"),
	APP("versionApp.json"),
	EXE("versionExe.json"),
	EXE17("versionExe17.json"),
	JAR14_LINUX("version14_linux.json"),
	FLATPAK("version_flatpak.json"),
	APP_AARCH64("versionApp_aarch64.json"),

	;
	
	private Utils$InstallationType(String jsonFilename) {
		this.jsonFilename = jsonFilename;
	}
	
	private String jsonFilename;

	public final String getJsonFilename() {
		return jsonFilename;
	}

}
