/*
 * Persists a Point2D under one preference key as the text x;y, so setSize(800, 600) stores
 * 800.0;600.0. getSize returns null when the key is unset; otherwise it splits on ; and the stored
 * text must hold two parseable numbers.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.view.SizePersist;

import javafx.geometry.Point2D;

public final class Point2DPreference implements SizePersist {

    private String key;

    public Point2DPreference(String key) {
        this.key = key;
    }

    @Override
    public final Point2D getSize() {
        String stored;
        if ((stored = PropertyUtils.getProperty(key)) == null) {
            return null;
        } else {
            String[] spl = stored.split(";");
            return new Point2D(Double.parseDouble(spl[0]), Double.parseDouble(spl[1]));
        }
    }

    @Override
    public final void setSize(double x, double y) {
        PropertyUtils.setProperty(key, x + ";" + y);
    }
}
