// A stand-in for com.android.i18n.addressinput.FormatInterpreter (Google's libaddressinput, served by no Maven
// registry): lays out a postal address as the lines of an envelope, in the order the address's country uses.
package com.android.i18n.addressinput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FormatInterpreter {
    // %A street lines, %D dependent locality, %C locality, %S administrative area, %Z postal code, %n new line
    private static final String DEFAULT_FORMAT = "%A%n%D%n%C%n%S %Z";
    private static final Map<String, String> FORMATS = new HashMap<>();

    static {
        String postcodeFirst = "%A%n%D%n%Z %C";
        for (String country : new String[] {"DE", "AT", "CH", "LI", "FR", "BE", "NL", "LU", "DK", "NO", "SE", "FI",
                "IS", "PL", "CZ", "SK", "SI", "HR", "HU", "PT", "GR", "RO", "BG", "RS", "TR", "IL", "MX", "AR"}) {
            FORMATS.put(country, postcodeFirst);
        }
        FORMATS.put("ES", "%A%n%D%n%Z %C %S");
        FORMATS.put("IT", "%A%n%D%n%Z %C %S");
        FORMATS.put("US", "%A%n%D%n%C, %S %Z");
        FORMATS.put("CA", "%A%n%D%n%C %S %Z");
        FORMATS.put("AU", "%A%n%D%n%C %S %Z");
        FORMATS.put("GB", "%A%n%D%n%C%n%Z");
        FORMATS.put("IE", "%A%n%D%n%C%n%S%n%Z");
        FORMATS.put("BR", "%A%n%D%n%C-%S%n%Z");
        FORMATS.put("RU", "%A%n%D%n%C%n%S%n%Z");
        FORMATS.put("IN", "%A%n%D%n%C %Z%n%S");
        FORMATS.put("JP", "%Z%n%S%C%n%D%n%A");
        FORMATS.put("CN", "%Z%n%S%C%D%n%A");
        FORMATS.put("KR", "%S %C%D%n%A%n%Z");
    }

    public FormatInterpreter(FormOptions options) {
    }

    /** The address as envelope lines for its country; empty fields and empty lines are left out. */
    public List<String> getEnvelopeAddress(AddressData address) {
        String country = address.getPostalCountry() == null ? "" : address.getPostalCountry().toUpperCase();
        String format = FORMATS.getOrDefault(country, DEFAULT_FORMAT);
        List<String> lines = new ArrayList<>();
        for (String formatLine : format.split("%n")) {
            StringBuilder line = new StringBuilder();
            boolean hasValue = false;
            int i = 0;
            while (i < formatLine.length()) {
                char c = formatLine.charAt(i);
                if (c == '%' && i + 1 < formatLine.length()) {
                    String value = fieldValue(address, formatLine.charAt(i + 1));
                    if (value != null && !value.trim().isEmpty()) {
                        line.append(value.trim());
                        hasValue = true;
                    }
                    i += 2;
                } else {
                    line.append(c);
                    i++;
                }
            }
            if (hasValue) {
                // Separators next to a missing field are dropped
                for (String text : line.toString().split("\n")) {
                    String trimmed = text.trim().replaceAll("^[,\\-]\\s*|\\s*[,\\-]$", "").trim();
                    if (!trimmed.isEmpty()) {
                        lines.add(trimmed);
                    }
                }
            }
        }
        return lines;
    }

    private static String fieldValue(AddressData address, char field) {
        switch (field) {
            case 'A':
                return address.getAddressLine();
            case 'D':
                return address.getDependentLocality();
            case 'C':
                return address.getLocality();
            case 'S':
                return address.getAdministrativeArea();
            case 'Z':
                return address.getPostalCode();
            default:
                return null;
        }
    }
}
