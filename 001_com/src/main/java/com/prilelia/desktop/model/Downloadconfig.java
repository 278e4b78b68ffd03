/*
 * Download modes, each pairing an always-visible flag with a download flag; three FORCE modes also
 * count as redownloads.
 */
package com.prilelia.desktop.model;

public enum Downloadconfig {
  GOOGLE_VISIBILITY(false, true), DOWNLOAD_VISIBLE(true, true), DOWNLOAD_INVISIBLE(false, true), NO_DOWNLOAD_INVISIBLE(false, false), NO_DOWNLOAD_VISIBLE(true, false), FORCE_REDOWNLOAD_VISIBLE(true, true), FORCE_ALWAYS_REDOWNLOAD_VISIBLE(true, true), FORCE_ALWAYS_REDOWNLOAD_LAST_WEEK_VISIBLE(true, true);

  private boolean alwaysVisible;
  private boolean download;

  private Downloadconfig(boolean alwaysVisible, boolean download) {
    this.alwaysVisible = alwaysVisible;
    this.download = download;
  }

  public final boolean isDownload() {
    return this.download;
  }


  public final boolean isAlwaysVisible() {
    return this.alwaysVisible;
  }


  /**
   * Decided by identity, not by flags. FORCE_REDOWNLOAD_VISIBLE has the same (true, true) flags as
   * DOWNLOAD_VISIBLE, yet only it is a redownload.
   */
  public final boolean isRedownload() {
    return this == FORCE_REDOWNLOAD_VISIBLE || this == FORCE_ALWAYS_REDOWNLOAD_VISIBLE || this == FORCE_ALWAYS_REDOWNLOAD_LAST_WEEK_VISIBLE;
  }
}
