/*
 * Abstract ContentProvider base whose only state is a ThreadLocal Boolean, so each calling thread
 * sees its own value.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
