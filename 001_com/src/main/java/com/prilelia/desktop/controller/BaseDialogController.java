package com.prilelia.desktop.controller;

import com.prilelia.desktop.view.PlaceholderHint;

/**
 * A generic dialog controller. 
 */
public abstract class BaseDialogController extends PlaceholderHint {
}
