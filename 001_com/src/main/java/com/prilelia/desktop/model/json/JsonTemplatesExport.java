package com.prilelia.desktop.model.json;

/**
 * The templates file as exported.
 */
public class JsonTemplatesExport extends JsonTemplates {
}
