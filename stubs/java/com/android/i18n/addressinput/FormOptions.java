// A stand-in for com.android.i18n.addressinput.FormOptions (Google's libaddressinput, served by no Maven
// registry): the options of the address formatter; the callers only build the default options.
package com.android.i18n.addressinput;

public final class FormOptions {
    private FormOptions() {
    }

    public static final class Builder {
        public FormOptions build() {
            return new FormOptions();
        }
    }
}
