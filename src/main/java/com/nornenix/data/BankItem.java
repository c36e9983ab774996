package com.nornenix.data;

/** One of the agent's own bank accounts, shown by its name. */
public class BankItem {
    private int bankId;
    private String bankName;

    public int getBankId() {
        return bankId;
    }

    public void setBankId(int bankId) {
        this.bankId = bankId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    @Override
    public String toString() {
        // Spinners and lists show this text. It is null until setBankName is called.
        return bankName;
    }
}
