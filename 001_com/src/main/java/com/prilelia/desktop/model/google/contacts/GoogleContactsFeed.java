/*
 * Nests plain holders for the element kinds of a contacts feed entry, with public fields and no
 * methods or checks. Most carry a rel and a label that classify the value, and several carry a
 * primary flag; unset fields stay null or false.
 */
package com.prilelia.desktop.model.google.contacts;

/**
 * The entry elements of the Google Contacts (GData) feed, into which the contact entities convert
 * their sub-objects.
 */
public class GoogleContactsFeed {

    /**
     * Serves only as a namespace for the element classes and has no fields of its own.
     */
    public static class Entry {

        public static class GEmail {
            public String rel;
            public String address;
            public String displayName;
            public String label;
            /**
             * A primitive, so an unset flag reads as false, not null; the other boolean primary
             * fields behave alike.
             */
            public boolean primary;
        }

        /**
         * Times are kept as raw strings; nothing here parses them or checks start against end.
         */
        public static class When {
            public String startTime;
            public String endTime;
            public String valueString;
        }

        public static class Event {
            public String rel;
            public String label;
            public When when;
        }

        public static class GIM {
            public String address;
            public String label;
            public boolean primary;
            public String protocol;
            public String rel;
        }

        public static class GOrganization {
            public String label;
            public String orgDepartment;
            public String orgJobDescription;
            public String orgName;
            public String orgSymbol;
            public String orgTitle;
            public boolean primary;
            public String rel;
            public String where;
        }

        public static class GPhoneNumber {
            public String label;
            public boolean primary;
            public String rel;
            public String text;
            public String uri;
        }

        public static class GStructuredPostalAddress {
            public String rel;
            public String mailClass;
            public String usage;
            public String label;
            public boolean primary;
            public String agent;
            public String housename;
            public String street;
            public String pobox;
            public String neighborhood;
            public String city;
            public String subregion;
            public String region;
            public String postcode;
            public String country;
            public String formattedAddress;
        }

        /**
         * A free key and value pair, without rel, label or primary flag.
         */
        public static class UserDefinedField {
            public String key;
            public String value;
        }

        public static class Website {
            public String rel;
            public String href;
            public String label;
            /**
             * Unlike the boolean primary fields elsewhere, this one is a String and keeps whatever
             * text was set.
             */
            public String primary;
        }
    }
}
