/*
 * Runs as the confirm dialog's positive button: it moves NPAepsFundsettlemnt to method "9" and
 * sends the second request with the amount and mode id stored at the submit click.
 */
package com.nornenix;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

import kotlin.jvm.internal.Intrinsics;

public final class SettlementConfirmListener implements Closure {

    final NPAepsFundsettlemnt activity;

    SettlementConfirmListener(NPAepsFundsettlemnt activity){
        this.activity = activity;
    }

    @Override
    public void exec() {

        // Must come first, because submitSettlement reads method from the activity when it builds
        // the request.
        activity.setMethod("9");

        String amount = activity.getSettlementAmount();
        // checkNotNull throws NullPointerException if no submit click stored these values.
        Intrinsics.checkNotNull(amount);
        String modeId = activity.getPaymentModeId();
        Intrinsics.checkNotNull(modeId);
        NPAepsFundsettlemnt.submitSettlementStatic(activity, amount, modeId, activity.getBankId());

    }
}
