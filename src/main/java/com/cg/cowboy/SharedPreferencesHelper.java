/*
 * Thin wrapper over one private SharedPreferences file named by the constructor, with string and
 * int reads that fall back to a default and writes that commit synchronously.
 */
package com.cg.cowboy;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {

    SharedPreferences mSp;
    SharedPreferences.Editor mEditor;
    Context mContext;

    public SharedPreferencesHelper(Context context, String name_sp) {
        this.mContext = context;
        mSp = context.getSharedPreferences(name_sp, Context.MODE_PRIVATE);
        mEditor = mSp.edit();
    }

    // putString
    public void putValue(String key, String value) {
        // Each write takes a fresh editor; commit blocks until stored and its boolean result is
        // not used.
        mEditor = mSp.edit();
        mEditor.putString(key, value);
        mEditor.commit();
    }

    // getString
    public String getValue(String key, String defValue) {
        return mSp.getString(key, defValue);
    }

    // getInt
    public int getInt(String key, int defValue) {
        // Throws ClassCastException if the key holds a non-int value, such as one written by
        // putValue.
        return mSp.getInt(key, defValue);
    }

    // putInt
    public void putInt(String key, int value) {
        mEditor = mSp.edit();
        mEditor.putInt(key, value);
        mEditor.commit();

    }
}
