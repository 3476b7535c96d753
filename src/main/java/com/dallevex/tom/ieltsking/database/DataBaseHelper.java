/*
 * Wraps SQLiteOpenHelper around a prebuilt database. createDataBase must run before openDataBase,
 * which opens the copied file directly by path and keeps that handle in mDataBase. onCreate and
 * onUpgrade have nothing to build, and close shuts the direct handle as well as the helper's own.
 */
package com.dallevex.tom.ieltsking.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the question database that ships in the app's assets, copied to the app's database path
 * on first use.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "questions.db";

    private final Context mContext;

    private SQLiteDatabase mDataBase;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        this.mContext = context;
    }

    // Copies the shipped database unless it is already there.
    public void createDataBase() throws IOException {
        File dbFile = mContext.getDatabasePath(DB_NAME);
        // An existing file is kept as it is, so names written into it survive later calls, and the
        // asset is never copied over it again.
        if (dbFile.exists()) {
            return;
        }
        // On first launch the database directory may not exist yet, and FileOutputStream would
        // fail without it.
        dbFile.getParentFile().mkdirs();
        try (InputStream in = mContext.getAssets().open(DB_NAME);
             OutputStream out = new FileOutputStream(dbFile)) {
            byte[] buffer = new byte[8192];
            int length;
            // Copies in 8 KB chunks until read returns -1 at the end of the asset.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }

    public boolean openDataBase() throws SQLException {
        mDataBase = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DB_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        return mDataBase != null;
    }

    @Override
    public synchronized void close() {
        if (mDataBase != null) {
            mDataBase.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
