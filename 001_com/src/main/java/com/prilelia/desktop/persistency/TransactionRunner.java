package com.prilelia.desktop.persistency;

import java.sql.Connection;

/**
 * Allows running code within a database transaction.
 */
public interface TransactionRunner
{
    /**
     * The connection passed in is the one the transaction is running on.
     */
    void runInTransaction(Connection con);
}
