package com.prilelia.desktop.view

import impl.org.controlsfx.autocompletion.AutoCompletionTextFieldBinding
import javafx.collections.FXCollections
import javafx.scene.control.TextField
import javafx.util.Callback
import javafx.util.StringConverter
import java.util.function.Consumer
import org.controlsfx.control.textfield.AutoCompletionBinding

/**
 * Autocompletion of a text field: the provider's suggestions for the typed text, named by the converter,
 * shown in a popup under the field.
 */
class SuggestionBindingImpl<T>(textField: TextField, provider: Callback<SearchRequest<T>, Collection<T>>, converter: StringConverter<T>) : SuggestionBinding {

    private val binding = AutoCompletionTextFieldBinding(textField, Callback<AutoCompletionBinding.ISuggestionRequest, Collection<T>> { request ->
        provider.call(SearchRequest(request.userText, FXCollections.observableArrayList()))
    }, converter)

    /** Waits the milliseconds after the last key typed before asking for suggestions. */
    fun setDelay(millis: Double) {
        binding.setDelay(millis.toLong())
    }

    /** The handler gets the suggestion the user picked. */
    fun setOnCompletion(handler: (SuggestionEvent) -> Unit) {
        binding.setOnAutoCompleted { handler(SuggestionEvent(it.completion)) }
    }

    override fun setPrefWidth(width: Double) {
        binding.prefWidth = width
    }

    override fun setOnAutoCompleted(handler: Consumer<SuggestionEvent>) {
        setOnCompletion { handler.accept(it) }
    }
}
