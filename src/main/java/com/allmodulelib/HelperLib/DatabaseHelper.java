/*
 * Keeps transactions that could not be sent yet in a SQLite table on the device. onCreate builds
 * the table when the database file is first created. getPendingTransactions reads every row,
 * oldest first, into TransactionRecord objects. deleteTransaction removes one row by the id those
 * records carry, so a caller deletes with an id taken from an earlier read.
 */
package com.allmodulelib.HelperLib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allmodulelib.model.TransactionRecord;

import java.util.ArrayList;

/**
 * The device database of transactions that could not be sent yet. The recharge screens store
 * them; the pending transactions screen lists, resends and deletes them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The table name is shared by the CREATE statement, the query and the delete, so all three
     * always name the same table.
     */
    public static final String PENDING_TRANSACTIONS = "PENDING_TRANSACTIONS";

    public DatabaseHelper(Context context) {
        // The file allmodule.db is at version 1. SQLiteOpenHelper calls onCreate when the file is
        // new, and calls onUpgrade only when this number is raised.
        super(context, "allmodule.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite fills ID through AUTOINCREMENT, so ids grow in insertion order and are not reused
        // after a delete. Every other column, AMOUNT included, is TEXT.
        db.execSQL("CREATE TABLE " + PENDING_TRANSACTIONS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " TRNTYPE TEXT, CUSTNO TEXT, AMOUNT TEXT, OPCODE TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<TransactionRecord> getPendingTransactions() {
        ArrayList<TransactionRecord> records = new ArrayList<>();
        // try-with-resources closes the cursor even if reading a row throws. ORDER BY ID returns
        // the oldest stored transaction first.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT ID, TRNTYPE, CUSTNO, AMOUNT, OPCODE FROM "
                + PENDING_TRANSACTIONS + " ORDER BY ID", null)) {
            while (cursor.moveToNext()) {
                // The column indexes 0 to 4 follow the order of the SELECT list, so changing that
                // list means changing these indexes with it.
                records.add(new TransactionRecord(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)));
            }
        }
        // An empty table yields an empty list, not null.
        return records;
    }

    public void deleteTransaction(int id) {
        // The id is bound as a string argument. An id that matches no row deletes nothing and
        // raises no error.
        getWritableDatabase().delete(PENDING_TRANSACTIONS, "ID = ?", new String[]{String.valueOf(id)});
    }
}
