/*
 * Adds execution to the program binder. Binds go through the superclass, and updates or inserts
 * run on the same framework statement.
 */
package app.db;

import android.database.sqlite.SQLiteStatement;

import m.SupportSQLiteStatement;

/**
 * An implementation of SupportSQLiteStatement that forwards calls to the
 * framework's implementation.
 */
class SqliteStatementBinder extends SqliteProgramBinder implements SupportSQLiteStatement {

    private final SQLiteStatement statement;

    SqliteStatementBinder(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public int executeUpdateDelete() {
        // Returns the framework's count of rows changed.
        return statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        // Returns the new row id, or -1 on failure, as the framework reports.
        return statement.executeInsert();
    }
}
