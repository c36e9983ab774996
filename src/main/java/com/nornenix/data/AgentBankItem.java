package com.nornenix.data;

/** A bank the agent can pick; the name is its text in the bank box, which filters by it. */
public class AgentBankItem {
    /**
     * Ids start at 0 and bankName at null until set. Until then toString returns null.
     */
    private long bankId;
    private long bankIin;
    private String bankName;

    public long getBankId() {
        return bankId;
    }

    public void setBankId(long bankId) {
        this.bankId = bankId;
    }

    public long getBankIin() {
        return bankIin;
    }

    public void setBankIin(long bankIin) {
        this.bankIin = bankIin;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    @Override
    public String toString() {
        // The bank box shows and filters by this text, so it must be the bank name.
        return bankName;
    }
}
