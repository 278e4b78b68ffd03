// A stand-in for com.android.i18n.addressinput.AddressData (Google's libaddressinput, served by no Maven
// registry): the parts of a postal address, built with AddressData.Builder, as the address formatter reads them.
package com.android.i18n.addressinput;

public final class AddressData {
    private final String postalCode;
    private final String country;
    private final String locality;
    private final String address;
    private final String adminArea;
    private final String dependentLocality;

    private AddressData(Builder builder) {
        postalCode = builder.postalCode;
        country = builder.country;
        locality = builder.locality;
        address = builder.address;
        adminArea = builder.adminArea;
        dependentLocality = builder.dependentLocality;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPostalCountry() {
        return country;
    }

    public String getLocality() {
        return locality;
    }

    public String getAddressLine() {
        return address;
    }

    public String getAdministrativeArea() {
        return adminArea;
    }

    public String getDependentLocality() {
        return dependentLocality;
    }

    public static final class Builder {
        private String postalCode;
        private String country;
        private String locality;
        private String address;
        private String adminArea;
        private String dependentLocality;

        public Builder setPostalCode(String value) {
            postalCode = value;
            return this;
        }

        public Builder setCountry(String value) {
            country = value;
            return this;
        }

        public Builder setLocality(String value) {
            locality = value;
            return this;
        }

        public Builder setAddress(String value) {
            address = value;
            return this;
        }

        public Builder setAdminArea(String value) {
            adminArea = value;
            return this;
        }

        public Builder setDependentLocality(String value) {
            dependentLocality = value;
            return this;
        }

        public AddressData build() {
            return new AddressData(this);
        }
    }
}
