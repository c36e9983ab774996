package com.nornenix;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

/**
 * Negative-button action of the charge confirmation dialog: the dialog closes and nothing is sent.
 */
public final class DialogCancelListener implements Closure {

    /**
     * Nothing to do: no request is built or sent.
     */
    @Override
    public void exec() {
    }
}
