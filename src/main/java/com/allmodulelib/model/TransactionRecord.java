/*
 * Holds one pending transaction row as DatabaseHelper.getPendingTransactions reads it: the row id
 * and the four text columns. The values are fixed at construction and are only read back through
 * getters.
 */
package com.allmodulelib.model;

/** One pending transaction as the device database keeps it. */
public class TransactionRecord {
    /**
     * The table's ID, which is the key DatabaseHelper.deleteTransaction takes.
     */
    private final int id;
    private final String transactionType;
    private final String customerNumber;
    /**
     * The amount stays text, as stored in the AMOUNT column, and is not parsed into a number here.
     */
    private final String amount;
    private final String operatorCode;

    public TransactionRecord(int id, String transactionType, String customerNumber, String amount, String operatorCode) {
        this.id = id;
        this.transactionType = transactionType;
        this.customerNumber = customerNumber;
        this.amount = amount;
        this.operatorCode = operatorCode;
    }

    public int getId() {
        return id;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public String getAmount() {
        return amount;
    }

    public String getOperatorCode() {
        return operatorCode;
    }
}
