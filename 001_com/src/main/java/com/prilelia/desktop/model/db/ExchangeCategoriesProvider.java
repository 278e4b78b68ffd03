package com.prilelia.desktop.model.db;

/** To define a Category interface for Exchange */
public interface ExchangeCategoriesProvider {
    /**
     * Implementations supply the Exchange categories as one string.
     */
    String getExchangeCategories();
}
