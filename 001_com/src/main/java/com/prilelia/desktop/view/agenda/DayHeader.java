/*
 * Holds a day header's main text and an optional secondary line, which may be null.
 */
package com.prilelia.desktop.view.agenda;

public final class DayHeader {

    public String headerText;
    public String subText;

    public DayHeader(String headerText, String subText) {
        this.headerText = headerText;
        this.subText = subText;
    }

}
