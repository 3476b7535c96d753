/*
 * Reads and updates a bundled SQLite database through a DataBaseHelper, working on rows of the
 * contents table. Callers build it, then call createDatabase and open before anything else,
 * because mDb is assigned only in open and both query and update go through it. getDataFromDB
 * chooses one of three queries from its flags and returns strings taken from fixed column
 * positions. updateDataIntoDB sets or clears the filename column of every row with a given
 * question.
 */
package com.dallevex.tom.ieltsking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class DataAdapter {

    // 로그용 테그
    protected static final String TAG = "DataAdapter";

    // 현재의 컨텍스트
    private final Context mContext;

    // SQLiteDatabase 핸드러
    private SQLiteDatabase  mDb;

    // OpenHelper 핸들러
    private DataBaseHelper  mDbHelper;

    /**
     * Replaced with a new list on each getDataFromDB call, so a list returned earlier is not
     * changed by a later call.
     */
    private ArrayList<String> arrayList = new ArrayList<>();


    // 생성자
    public DataAdapter(Context context) {
        this.mContext = context;
        mDbHelper = new DataBaseHelper(mContext);
    }


    // 데이터 베이스  생성
    public DataAdapter createDatabase() throws SQLException {

        try {
            mDbHelper.createDataBase();
        } catch (IOException mIOException) {
            Log.e(TAG, mIOException.toString() + "  UnableToCreateDatabase" );
            // The IOException is logged and rethrown as an unchecked Error, not as the declared
            // SQLException.
            throw new Error("UnableToCreateDatabase");
        }
        return this;
    }

    // 데이터 베이스 열기
    public DataAdapter open() throws SQLException {


        try {
            // The helper's connection is closed right after openDataBase, and the handle from
            // getReadableDatabase becomes mDb for later calls.
            mDbHelper.openDataBase();
            mDbHelper.close();
            mDb = mDbHelper.getReadableDatabase();

        } catch (SQLException mSQLException) {
            Log.e(TAG, "open >>"+ mSQLException.toString());
            throw mSQLException;
        }
        return this;
    }

    public void close() {
        mDbHelper.close();
    }


    public ArrayList<String> getDataFromDB(String reqDataP, Boolean isDetail, String selectedData, Boolean isFile) {
        Cursor mCur;
        arrayList = new ArrayList<>();
        // Only for part "2" with isDetail; e.g. reqDataP "2" and selectedData "3" return column 5
        // of each row with part=2 and question=3.
        if(reqDataP.equals("2") && isDetail) {
            try {
                String sql = "SELECT * FROM contents where part=? and question=?";
                mCur = mDb.rawQuery(sql, new String[]{reqDataP, String.valueOf(selectedData)});

                while (mCur.moveToNext()) {
                    arrayList.add(mCur.getString(5));
                }
                mCur.close();
                return arrayList;
            } catch (SQLException mSQLException) {
                Log.e(TAG, "getTestData >>" + mSQLException.toString());
                throw mSQLException;
            }
        } else if(isFile) {

            try {
                String sql = "SELECT * FROM contents where part=? and question=? and filename IS NOT NULL";
                mCur = mDb.rawQuery(sql, new String[]{reqDataP, String.valueOf(selectedData)});
                while (mCur.moveToNext()) {
                    arrayList.add(mCur.getString(6));
                    Log.v("데이터3", mCur.getString(6));
                }
                mCur.close();
                return arrayList;
            } catch (SQLException mSQLException) {
                Log.e(TAG, "getTestData >>" + mSQLException.toString());
                throw mSQLException;
            }
        } else {
            // Returns every row of the part, joining columns 3 and 4 with ";", so "a" and "b" give
            // "a;b".
            try {
                String sql = "SELECT * FROM contents where part=?";
                mCur = mDb.rawQuery(sql, new String[]{reqDataP});
                while (mCur.moveToNext()) {
                    arrayList.add(mCur.getString(3)+";"+mCur.getString(4));
                }
                mCur.close();
                return arrayList;
            } catch (SQLException mSQLException) {
                Log.e(TAG, "getTestData >>" + mSQLException.toString());
                throw mSQLException;
            }

        }

    }


    public void updateDataIntoDB(String selectedData, String recordFileName) {

        try {
            ContentValues cv = new ContentValues();
            // Only the literal text "null" writes SQL NULL; any other string is stored as given.
            if(recordFileName.equals("null")) {
                cv.putNull("filename");
                Log.d("putNull-recordFileName", recordFileName);
                Log.d("null입니다요", recordFileName);
            }
            else {
                cv.put("filename", recordFileName);
                Log.d("null 아니에", recordFileName);
            }
            // Matches on question alone, so rows with that question in every part are updated.
            mDb.update("contents", cv, "question=?", new String[]{String.valueOf(selectedData)});
        } catch (SQLException mSQLException) {
            throw mSQLException;
        }

    }

}
