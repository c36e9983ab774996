/*
 * Launcher screen that inflates the home layout and wires two buttons: one opens the pending
 * transaction list and the other the AEPS home screen. setContentView must run first, or
 * findViewById finds no views.
 */
package com.nortalix;

import android.content.Intent;
import android.os.Bundle;

import com.allmodulelib.BasePage;
import com.nornenix.NPHomePage;

/** The launcher: pending transactions and the AEPS services. */
public class HomePage extends BasePage {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_page);
        findViewById(R.id.btn_pendingtrn).setOnClickListener(v -> startActivity(new Intent(this, PendingTranscation.class)));
        findViewById(R.id.btn_aepsservices).setOnClickListener(v -> startActivity(new Intent(this, NPHomePage.class)));
    }
}
