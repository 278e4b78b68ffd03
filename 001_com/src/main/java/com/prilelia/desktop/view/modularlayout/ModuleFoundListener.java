/*
 * A callback that receives a layout node reported as a module.
 */
package com.prilelia.desktop.view.modularlayout;

interface ModuleFoundListener {
    void moduleFound(LayoutNode module);
}
