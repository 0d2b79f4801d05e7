/*
 * Stand-in for OrmliteCursorLoader of the ORMLite Android support extras, a library that no
 * package registry serves. Written for this project from its callers only: a support-v4
 * AsyncTaskLoader that runs a prepared ORMLite query and delivers its Android Cursor.
 */
package com.j256.ormlite.android.support.extras;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v4.content.AsyncTaskLoader;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

/**
 * Loads the rows of a prepared query as a Cursor. The cursor also answers to the column "_id",
 * as an alias of the table's "id", so that cursor adapters can use it. A content change on the
 * cursor's notification uri reloads it.
 */
public class OrmliteCursorLoader<T> extends AsyncTaskLoader<Cursor> {

    private final Dao<T, ?> dao;
    private final PreparedQuery<T> query;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public OrmliteCursorLoader(final Context context, final Dao<T, ?> dao, final PreparedQuery<T> query) {
        super(context);
        this.dao = dao;
        this.query = query;
    }

    @Override
    public Cursor loadInBackground() {
        final ConnectionSource source = dao.getConnectionSource();
        try {
            final DatabaseConnection connection = source.getReadOnlyConnection();
            try {
                final Cursor result = new IdAliasCursor(((AndroidCompiledStatement) query
                        .compile(connection, StatementBuilder.StatementType.SELECT)).getCursor());
                // fills the cursor window here, off the UI thread
                result.getCount();
                result.registerContentObserver(observer);
                return result;
            } finally {
                source.releaseConnection(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot run query " + query, e);
        }
    }

    @Override
    public void deliverResult(final Cursor data) {
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        final Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(final Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }

    /**
     * Answers the column name "_id" with the index of "id".
     */
    private static class IdAliasCursor extends CursorWrapper {

        IdAliasCursor(final Cursor cursor) {
            super(cursor);
        }

        @Override
        public int getColumnIndex(final String columnName) {
            return super.getColumnIndex("_id".equals(columnName) ? "id" : columnName);
        }

        @Override
        public int getColumnIndexOrThrow(final String columnName) {
            return super.getColumnIndexOrThrow("_id".equals(columnName) ? "id" : columnName);
        }
    }
}
