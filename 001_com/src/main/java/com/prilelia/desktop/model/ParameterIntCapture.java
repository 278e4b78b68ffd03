package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.Keyword;
import com.prilelia.desktop.model.db.KeywordAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class ParameterIntCapture implements Function2<Keyword, KeywordAction, Unit> {

    private int[] result;
    ParameterIntCapture(int[] result) {
        this.result = result;
    }

    @Override
    public Unit invoke(Keyword keyword, KeywordAction action) {
        result[0] = action.getParameteri();
        return Unit.INSTANCE;
    }
}
