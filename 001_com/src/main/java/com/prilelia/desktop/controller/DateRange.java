/*
 * Holds a mutable start and end date together with the controller it was created for.
 */
package com.prilelia.desktop.controller;

import java.util.Date;

final class DateRange {
    public Date startDate;
    public Date endDate;

    private Controller controller;

    DateRange(Controller controller) {
        this.controller = controller;
    }
}
