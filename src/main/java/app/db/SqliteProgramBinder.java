/*
 * Adapts a framework SQLiteProgram to the SupportSQLiteProgram interface by passing each bind
 * call, and close, straight to the wrapped program, with no checks or state of its own.
 */
package app.db;

import android.database.sqlite.SQLiteProgram;

import m.SupportSQLiteProgram;

class SqliteProgramBinder implements SupportSQLiteProgram {

    /**
     * The statement subclass passes its SQLiteStatement here too, so its binds and executes act on
     * one object.
     */
    private final SQLiteProgram program;

    SqliteProgramBinder(SQLiteProgram program) {
        this.program = program;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindNull(int index) {
        program.bindNull(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindLong(int index, long value) {
        program.bindLong(index, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindBlob(int index, byte[] value) {
        program.bindBlob(index, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        program.close();
    }
}
