/*
 * Stores and reads failed print jobs in the dead_letter table through Room, with each DAO call
 * running as a suspending Room operation. Writes (insert, clearAll, delete) pass true to
 * CoroutinesRoom.execute and open their own transaction inside the callable. Reads (recent, count)
 * pass false and a cancellation signal, so cancelling the calling coroutine can abort the query.
 * The constructor builds the insertion adapter and the two delete statements once; each call
 * borrows them and gives them back.
 */
package com.garmenix.printer.agent.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.garmenix.printer.agent.data.entity.DeadLetterEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class DeadLetterDao_Impl implements DeadLetterDao {
    private final RoomDatabase db;

    /**
     * Owns the insert SQL and the binding of a DeadLetterEntity's six fields to it.
     */
    private final EntityInsertionAdapter<DeadLetterEntity> insertionAdapterOfDeadLetterEntity;

    /**
     * Shared statements are compiled once and reused; a caller must acquire one and release it
     * afterwards, which the finally blocks below ensure.
     */
    private final SharedSQLiteStatement preparedStmtOfClearAll;

    private final SharedSQLiteStatement preparedStmtOfDelete;

    public DeadLetterDao_Impl(final RoomDatabase db) {
        this.db = db;
        this.insertionAdapterOfDeadLetterEntity = new EntityInsertionAdapter<DeadLetterEntity>(db) {
            @Override
            protected String createQuery() {
                // OR REPLACE means a second insert with an id already present overwrites that row
                // instead of failing, so re-recording the same job keeps one entry.
                return "INSERT OR REPLACE INTO `dead_letter` (`id`,`printerId`,`type`,`dataJson`,`error`,`failedAt`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement,
                    final DeadLetterEntity entity) {
                // Parameter positions follow the column list in the query: id is 1 and failedAt is
                // 6.
                statement.bindString(1, entity.getId());
                statement.bindString(2, entity.getPrinterId());
                statement.bindString(3, entity.getType());
                statement.bindString(4, entity.getDataJson());
                statement.bindString(5, entity.getError());
                statement.bindLong(6, entity.getFailedAt());
            }
        };
        this.preparedStmtOfClearAll = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM dead_letter";
                return _query;
            }
        };
        this.preparedStmtOfDelete = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM dead_letter WHERE id = ?";
                return _query;
            }
        };
    }

    @Override
    public Object insert(final DeadLetterEntity row, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The transaction groups the write so that setTransactionSuccessful is reached
                // only if the insert did not throw; endTransaction in finally then commits or
                // rolls back.
                db.beginTransaction();
                try {
                    insertionAdapterOfDeadLetterEntity.insert(row);
                    db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object clearAll(final Continuation<? super Integer> $completion) {
        return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The statement is acquired before the transaction and released in the outer
                // finally, so it is returned even when the delete or commit throws.
                final SupportSQLiteStatement _stmt = preparedStmtOfClearAll.acquire();
                try {
                    db.beginTransaction();
                    try {
                        // executeUpdateDelete returns the number of rows removed, e.g. 7 with
                        // seven dead letters stored and 0 when the table is already empty; this
                        // becomes the method's result.
                        final Integer _result = _stmt.executeUpdateDelete();
                        db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        db.endTransaction();
                    }
                } finally {
                    preparedStmtOfClearAll.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object delete(final String id, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = preparedStmtOfDelete.acquire();
                int _argIndex = 1;
                // Binding happens before the try, matching the single ? in the query; an id with
                // no matching row deletes nothing and raises no error.
                _stmt.bindString(_argIndex, id);
                try {
                    db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        db.endTransaction();
                    }
                } finally {
                    preparedStmtOfDelete.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object recent(final Continuation<? super List<DeadLetterEntity>> $completion) {
        // Newest failures come first, and only 100 are returned: with 150 stored rows, the 50 with
        // the smallest failedAt are left out. Rows sharing a failedAt value have no defined order
        // among themselves.
        final String _sql = "SELECT * FROM dead_letter ORDER BY failedAt DESC LIMIT 100";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The signal is handed to execute so a cancelled coroutine can stop the running query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<DeadLetterEntity>>() {
            @Override
            public List<DeadLetterEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    // Column positions are looked up by name once, before the loop, so the row
                    // reads do not depend on the table's column order; a missing column throws
                    // here instead of yielding wrong data.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "printerId");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfDataJson = CursorUtil.getColumnIndexOrThrow(_cursor, "dataJson");
                    final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
                    final int _cursorIndexOfFailedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "failedAt");
                    // The list is sized from the cursor's row count, at most 100 because of the
                    // LIMIT.
                    final List<DeadLetterEntity> _result = new ArrayList<DeadLetterEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final DeadLetterEntity _item;
                        final String _tmpId;
                        _tmpId = _cursor.getString(_cursorIndexOfId);
                        final String _tmpPrinterId;
                        _tmpPrinterId = _cursor.getString(_cursorIndexOfPrinterId);
                        final String _tmpType;
                        _tmpType = _cursor.getString(_cursorIndexOfType);
                        final String _tmpDataJson;
                        _tmpDataJson = _cursor.getString(_cursorIndexOfDataJson);
                        final String _tmpError;
                        _tmpError = _cursor.getString(_cursorIndexOfError);
                        final long _tmpFailedAt;
                        _tmpFailedAt = _cursor.getLong(_cursorIndexOfFailedAt);
                        // Fields go to the constructor in the same order as the table's columns,
                        // with failedAt read as a long.
                        _item = new DeadLetterEntity(_tmpId,_tmpPrinterId,_tmpType,_tmpDataJson,_tmpError,_tmpFailedAt);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing the cursor and releasing the pooled query in finally keeps both from
                    // leaking when mapping a row throws.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object count(final Continuation<? super Integer> $completion) {
        final String _sql = "SELECT COUNT(*) FROM dead_letter";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    final Integer _result;
                    // COUNT(*) yields one row even for an empty table, giving 0 there; the else
                    // branch returns 0 if the cursor has no row at all.
                    if (_cursor.moveToFirst()) {
                        final int _tmp;
                        _tmp = _cursor.getInt(0);
                        _result = _tmp;
                    } else {
                        _result = 0;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Returns an empty list because every column maps directly to a String or a long, so no type
     * converters are used.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
