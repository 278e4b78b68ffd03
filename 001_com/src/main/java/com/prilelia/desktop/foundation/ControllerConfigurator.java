/*
 * Callback that receives a controller of type T so the caller can configure it.
 */
package com.prilelia.desktop.foundation;

public interface ControllerConfigurator<T> {

  public void configureController(T controller);
}
