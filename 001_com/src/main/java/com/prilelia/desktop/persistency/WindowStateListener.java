/*
 * Saves a Swing frame's position, size and maximized state as a five-element int array preference
 * under section and key. The save happens on every resize. Each element is written by its own
 * setIntArrayElement call, which receives the element's index and the array length 5.
 */
package com.prilelia.desktop.persistency;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

final class WindowStateListener extends ComponentAdapter {

    private JFrame frame;
    private String section;
    private String key;

    WindowStateListener(String section, String key, JFrame frame) {
        this.section = section;
        this.key = key;
        this.frame = frame;
    }


    @Override
    public final void componentResized(ComponentEvent e) {
        super.componentResized(e);

        // x, y, width, height and whether the window is maximized
        int[] windowSize = {frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight(), ((frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0) ? 1 : 0};
        // Element 4 is 1 when either maximized bit is set, because MAXIMIZED_BOTH combines both
        // bits; a move alone triggers no save, since componentMoved is not overridden.
        PropertyUtils.setIntArrayElement(section, key, windowSize[0], 0, windowSize.length);
        PropertyUtils.setIntArrayElement(section, key, windowSize[1], 1, windowSize.length);
        PropertyUtils.setIntArrayElement(section, key, windowSize[2], 2, windowSize.length);
        PropertyUtils.setIntArrayElement(section, key, windowSize[3], 3, windowSize.length);
        PropertyUtils.setIntArrayElement(section, key, windowSize[4], 4, windowSize.length);
    }
}
