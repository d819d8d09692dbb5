/*
 * Maps each model object to one SQLite table named after its runtime class, with the row key in
 * the `id` field. Subclasses supply the CREATE TABLE text and the column values, and this class
 * runs create, drop, insert, update and delete with them. insert stores the new row id in `id`.
 * update and delete refuse any id of zero or less, so an object must be inserted, or have its id
 * set, before either can run.
 */
package com.dalralix.thewalk.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.List;

public abstract class BaseContract implements BaseColumns {

    /**
     * Row id, zero until insert runs; after a failed insert it is -1, because
     * SQLiteDatabase.insert returns -1 on error.
     */
    public long id;

    protected static final String COMMA_SEP = ",";

    protected static final String TYPE_TEXT = " TEXT";

    protected static final String TYPE_REAL = " REAL";

    protected static final String TYPE_INTEGER = " INTEGER";

    /**
     * Shared opening of the column list: the parenthesis and the auto-increment _ID key.
     * Subclasses append further columns, each preceded by COMMA_SEP, and close with ")".
     */
    protected static final String SQL_COLUMNS_PREAMBLE = " (" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT";

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
    }

    /**
     * For a class named Player this yields "CREATE TABLE Player (_id INTEGER PRIMARY KEY
     * AUTOINCREMENT".
     */
    protected String getCreateTableSQLPreamble() {
        return "CREATE TABLE " + getTableName() + SQL_COLUMNS_PREAMBLE;
    }

    protected abstract String getCreateTableSQL();

    public void createTable(SQLiteDatabase db) {
        db.execSQL(getCreateTableSQL());
    }

    public long insert(SQLiteDatabase db) {
        // Assigns and returns in one step, so the object knows its row id straight after
        // inserting.
        return id = db.insert(getTableName(), null, getValues());
    }

    public void update(SQLiteDatabase db) {
        if ( id <= 0) {
            throw new RuntimeException(
                    "Cannot update an object that wasn't fetched from the database in the first place.");
        }
        int affectedRows = db.update(getTableName(), getValues(), _ID + " = " + id, null);
        // Zero affected rows means no row has this id, for example because it was already deleted.
        if (affectedRows == 0) {
            throw new RuntimeException("Tried to update an object but no rows were affected by the update");
        }
    }

    public void delete(SQLiteDatabase db) {
        if (id <= 0) {
            throw new RuntimeException(
                    "Cannot delete an object that wasn't fetched from the database in the first place.");
        }
        int affectedRows = db.delete(getTableName(), _ID + " = " + id, null);
        if (affectedRows == 0) {
            throw new RuntimeException("Tried to delete an object but no rows were affected by the update");
        }
    }

    public String getTableName() {
        // The simple class name of the concrete subclass is used, so subclasses that share a
        // schema still each get their own table.
        return getClass().getSimpleName();
    }

    protected abstract ContentValues getValues();

    protected static <T> T onlyOne(List<T> objs) {
        // Yields the single element, null for an empty list, and throws for two or more.
        if (objs.size() > 1) {
            throw new RuntimeException("onlyOne found more than one object");
        } else
            return objs.size() < 1 ? null : objs.get(0);
    }

}
