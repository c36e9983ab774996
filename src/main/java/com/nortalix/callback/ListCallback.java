package com.nortalix.callback;

/** What a list screen does when its adapter changes the stored rows. */
public interface ListCallback {
    /**
     * TransactionAdapter calls this after it has put the chosen record's id into UserSession.
     */
    void refresh();

    void onItemChanged(int position);
}
