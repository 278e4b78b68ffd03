/*
 * A two-argument callback that ignores the keyword and writes the action's parameters into slot 0
 * of a caller-supplied array, which serves as an out-parameter.
 */
package com.prilelia.desktop.model.db;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class KeywordParametersCollector implements Function2<Keyword, KeywordAction, Unit> {
    private String[] parameters;
    private SimpleEvent event;

    KeywordParametersCollector(SimpleEvent event, String[] parameters) {
        this.event = event;
        this.parameters = parameters;
    }

    @Override
    public final Unit invoke(Keyword keyword, KeywordAction action) {
        this.parameters[0] = action.getParameters();
        return Unit.INSTANCE;
    }
}
