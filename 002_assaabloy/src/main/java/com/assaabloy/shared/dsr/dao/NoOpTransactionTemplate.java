/*
 * Runs the callback straight away with a new SimpleTransactionStatus instead of going through a
 * transaction manager, so no transaction is begun, committed or rolled back around it.
 */
package com.assaabloy.shared.dsr.dao;

import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.SimpleTransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class NoOpTransactionTemplate extends TransactionTemplate {

    @Override
    public Object execute(TransactionCallback action) throws TransactionException {
        return action.doInTransaction(new SimpleTransactionStatus());
    }
}
