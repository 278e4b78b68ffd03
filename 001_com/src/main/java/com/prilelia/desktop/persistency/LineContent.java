/*
 * Splits one iCalendar content line into a name, a value and a map of parameters, and rebuilds a
 * line from those parts. The first constructor works in two steps: it cuts name from value at the
 * first colon outside double quotes, then splits the name part on semicolons, passing the tokens
 * after the first to parseProperties.
 */
package com.prilelia.desktop.persistency;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Contenu d'une ligne de .ics
 *
 * e.g. ATTENDEE;CN=Google Ndi Cal;CUTYPE=RESOURCE:CALENDAR:987654321
 *          |         |                 |                       |
 *         name   property2         property 3                value
 */
public final class LineContent {

    /**
     * Nom.
     */
    public String name;

    /**
     * Valeur.
     */
    public String value;

    /**
     * Proprietes.
     */
    public Map<String, String> properties;

    /**
     * Constructeur.
     * @param line ligne .ics
     */
    public LineContent(String line) {
        // first: extract name, separator: ':'
        int i = line.indexOf(":");
        if (i >= 0) {
            // The line is rescanned only when a second colon exists; e.g.
            // ATTENDEE;CN="a:b":mailto:x ends the name at the colon after the closing quote,
            // giving the value mailto:x. If every colon is quoted, no break occurs and i keeps the
            // first colon.
            if (line.indexOf(":", i + 1) >= 0) {
                // the value can contain a ':', take the first one outside quotes
                // check state
                boolean isNormal = true;
                boolean isInQuotes = false;

                for (int j = 0; j < line.length(); j++) {
                    char c = line.charAt(j);
                    if (isNormal) {
                        if (c == '"') {
                            isInQuotes = true;
                            isNormal = false;
                        } else if (c == ':') {
                            i = j;
                            break;
                        }
                    } else if (isInQuotes) {
                        if (c == '"') {
                            isInQuotes = false;
                            isNormal = true;
                        }
                    }
                }
            }
            name = line.substring(0, i);
            value = line.substring(i + 1);
        } else {
            // Without a colon the whole line is the name and value stays null.
            name = line;
        }
        // then parse below name: next separator : ';'
        StringTokenizer tokenizer = new StringTokenizer(name, ";");
        // An empty name has no tokens, so nextToken is skipped to avoid its exception.
        if (name.length() > 0) {
            name = tokenizer.nextToken();
        } else {
            name = "";
        }
        // fill with properties
        properties = parseProperties(tokenizer);
    }

    /**
     * Leaves properties null, which serialize accepts by writing no parameters.
     */
    public LineContent(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Parse properties.
     * @param tokenizer tokenizer
     * @return properties
     */
    static Map<String, String> parseProperties(StringTokenizer tokenizer) {
        Map<String, String> properties = new HashMap<String, String>();
        while (tokenizer.hasMoreTokens()) {
            String propertyString = tokenizer.nextToken();
            String propertyName;
            String propertyValue;
            // search separator '='
            int index = propertyString.indexOf("=");
            // A parameter without '=' is stored with an empty value, so serialize later writes it
            // back as NAME=.
            if (index >= 0) {
                propertyName = propertyString.substring(0, index);
                propertyValue = propertyString.substring(index + 1);
            } else {
                propertyName = propertyString;
                propertyValue = "";
            }
            // store property
            properties.put(propertyName, propertyValue);
        }
        return properties;
    }

    /**
     * Serialize the line.
     * @return string
     */
    public String serialize() {
        StringBuilder content = new StringBuilder();
        content.append(name);
        if (properties != null) {
            // Parameter order follows HashMap iteration, not the order read from the parsed line.
            for (String name : properties.keySet()) {
                content.append(";" + name + "=" + properties.get(name));
            }
        }

        content.append(":" + value);
        return content.toString();
    }

}
