package com.nortalix;

import androidx.drawerlayout.widget.DrawerLayout;

import com.allmodulelib.BasePage;
import com.allmodulelib.HelperLib.DatabaseHelper;
import com.allmodulelib.model.TransactionRecord;

import java.util.ArrayList;

/** Base of the recharge screens: the device database and the navigation drawer, where there is one. */
public class BaseActivity extends BasePage {

    protected DatabaseHelper dbHelper;
    protected DrawerLayout drawerLayout;

    /**
     * The helper is created on the first call and kept in dbHelper, so later calls and subclasses
     * share the same instance.
     */
    protected ArrayList<TransactionRecord> getPendingTransactions() {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(this);
        }
        return dbHelper.getPendingTransactions();
    }
}
