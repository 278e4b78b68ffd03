package com.prilelia.desktop.view;

import java.util.function.Consumer;

/**
 * Autocompletion bound to a text field (see {@link SuggestionBindingImpl}).
 */
public interface SuggestionBinding {

    void setPrefWidth(double width);

    void setOnAutoCompleted(Consumer<SuggestionEvent> handler);
}
