/*
 * Stores point-of-sale transactions and their line items in two SQLite tables, `outbox` and
 * `outbox_items`, so they can be kept locally and sent to a server later. Each row moves through a
 * status column: the write methods here set it to 'SYNCED' or 'REVIEW', while 'PENDING' rows are
 * what the batch, count and pending-item queries select. All methods share one RoomDatabase.
 * Writes reuse insert adapters and shared update statements built once in the constructor. Reads
 * either run once inside a coroutine, or return a Flow that re-runs its query whenever the listed
 * tables change. Cleanup is split in two: deleteTrx removes parent rows and deleteItems removes
 * child rows, and neither touches the other table.
 */
package com.pelleria.app.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelleria.app.domain.MethodTotal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements the suspend methods of OutboxDao in plain Java. Each one takes a trailing
 * Continuation and returns Object, which is either the result or the coroutine-suspended marker
 * produced by CoroutinesRoom.execute.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OutboxDao_Impl implements OutboxDao {
  // The single database every statement, cursor and transaction in this class goes through. The
  // insert adapters and shared statements are also bound to it when they are created.
  private final RoomDatabase __db;

  // Built once and reused for every insertTrx call. It holds the 26-column INSERT for `outbox` and
  // knows how to bind an OutboxEntity onto it.
  private final EntityInsertionAdapter<OutboxEntity> __insertionAdapterOfOutboxEntity;

  // Reused insert adapter for `outbox_items`. insertItems hands it a whole list, which it inserts
  // row by row with one compiled statement.
  private final EntityInsertionAdapter<OutboxItemEntity> __insertionAdapterOfOutboxItemEntity;

  // Compiled UPDATE that moves one outbox row to 'SYNCED'. Callers take it with acquire() and must
  // hand it back with release(), so that later calls reuse the compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfMarkSynced;

  // Compiled UPDATE that puts one outbox row into 'REVIEW' and records the error text. It follows
  // the same acquire/release rule as the other shared statements.
  private final SharedSQLiteStatement __preparedStmtOfMarkReview;

  // Compiled UPDATE that counts one more failed attempt for a row without touching its status. It
  // is shared under the same acquire/release rule.
  private final SharedSQLiteStatement __preparedStmtOfBumpRetry;

  // Nothing runs against the database here. The constructor only captures the query text and
  // binding logic, so it is cheap and can be called before any table is read.
  public OutboxDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds every OutboxEntity column in the same order as the column list below. The placeholder
    // positions 1..26 must stay in step with that list and with the OutboxEntity getters.
    this.__insertionAdapterOfOutboxEntity = new EntityInsertionAdapter<OutboxEntity>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR ABORT means a constraint violation, such as a second row with a key that
        // already exists, throws instead of replacing or skipping the row. The surrounding
        // transaction in insertTrx then rolls back.
        return "INSERT OR ABORT INTO `outbox` (`uuid`,`storeId`,`userId`,`cashier`,`invoiceNo`,`createdAtMs`,`createdAt`,`method`,`subtotal`,`couponId`,`couponCode`,`couponDiscount`,`uniqueCode`,`total`,`paid`,`change`,`proofPath`,`status`,`retry`,`lastError`,`serverInvoice`,`serverTrxId`,`warnings`,`syncedAtMs`,`customerName`,`customerPhone`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, OutboxEntity entity) {
        // Columns without a null check (uuid, cashier, invoiceNo, method, couponCode, status,
        // customer fields) are bound straight from the getters. These getters are expected to
        // return non-null values.
        statement.bindString(1, entity.getUuid());
        statement.bindLong(2, entity.getStoreId());
        statement.bindLong(3, entity.getUserId());
        statement.bindString(4, entity.getCashier());
        statement.bindString(5, entity.getInvoiceNo());
        statement.bindLong(6, entity.getCreatedAtMs());
        statement.bindString(7, entity.getCreatedAt());
        statement.bindString(8, entity.getMethod());
        // Money values such as subtotal, couponDiscount, total, paid and change are bound as
        // doubles, so SQLite stores them as REAL. For example, a subtotal of 25000.0 is stored as
        // 25000.0, not as an integer count of units.
        statement.bindDouble(9, entity.getSubtotal());
        statement.bindLong(10, entity.getCouponId());
        statement.bindString(11, entity.getCouponCode());
        statement.bindDouble(12, entity.getCouponDiscount());
        statement.bindLong(13, entity.getUniqueCode());
        statement.bindDouble(14, entity.getTotal());
        statement.bindDouble(15, entity.getPaid());
        statement.bindDouble(16, entity.getChange());
        // Optional fields get an explicit bindNull, because bindString and bindLong need a value.
        // For example, a cash sale with no proof photo stores NULL in proofPath.
        if (entity.getProofPath() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getProofPath());
        }
        statement.bindString(18, entity.getStatus());
        statement.bindLong(19, entity.getRetry());
        if (entity.getLastError() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getLastError());
        }
        if (entity.getServerInvoice() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getServerInvoice());
        }
        if (entity.getServerTrxId() == null) {
          statement.bindNull(22);
        } else {
          // serverTrxId is a boxed Long. It is bound as an integer only when the server has
          // returned one; otherwise the column stays NULL.
          statement.bindLong(22, entity.getServerTrxId());
        }
        if (entity.getWarnings() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getWarnings());
        }
        if (entity.getSyncedAtMs() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getSyncedAtMs());
        }
        // The last two placeholders take the customer name and phone. They are bound without a
        // null check, like the other required text columns.
        statement.bindString(25, entity.getCustomerName());
        statement.bindString(26, entity.getCustomerPhone());
      }
    };
    // Binds OutboxItemEntity columns 1..10 in the order of the item column list. trxUuid is what
    // ties each item row to its parent outbox row.
    this.__insertionAdapterOfOutboxItemEntity = new EntityInsertionAdapter<OutboxItemEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL and keeps any other id unchanged. For example,
        // an item built with id 0 is inserted with id NULL, while an item with id 7 is inserted
        // with id 7.
        return "INSERT OR ABORT INTO `outbox_items` (`id`,`trxUuid`,`productId`,`variantId`,`name`,`variantName`,`emoji`,`price`,`qty`,`bundleJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, OutboxItemEntity entity) {
        // The id is always bound as a long, even when it is 0. The nullif in the SQL, not this
        // code, decides whether 0 becomes NULL.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTrxUuid());
        statement.bindLong(3, entity.getProductId());
        // variantId is optional. Items without a variant store NULL, and pendingItems and itemsOf
        // read it back as a null Long.
        if (entity.getVariantId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getVariantId());
        }
        statement.bindString(5, entity.getName());
        statement.bindString(6, entity.getVariantName());
        statement.bindString(7, entity.getEmoji());
        statement.bindDouble(8, entity.getPrice());
        statement.bindLong(9, entity.getQty());
        if (entity.getBundleJson() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getBundleJson());
        }
      }
    };
    // Sets the server's invoice, transaction id and warnings, clears lastError and stamps
    // syncedAtMs. This is the only statement here that writes syncedAtMs, which oldSynced later
    // filters on.
    this.__preparedStmtOfMarkSynced = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder order is inv, trxId, warn, now, uuid. markSynced binds exactly in that
        // order.
        final String _query = "UPDATE outbox SET status = 'SYNCED', serverInvoice = ?, serverTrxId = ?, warnings = ?, lastError = NULL, syncedAtMs = ? WHERE uuid = ?";
        return _query;
      }
    };
    // Moves a row out of 'PENDING' into 'REVIEW'. After this, the row drops out of pendingBatch,
    // pendingCount and pendingItems, and searchSales excludes it as well.
    this.__preparedStmtOfMarkReview = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only status and lastError change. retry and the server fields keep whatever values they
        // had before.
        final String _query = "UPDATE outbox SET status = 'REVIEW', lastError = ? WHERE uuid = ?";
        return _query;
      }
    };
    // Increments retry in SQL, so it uses the stored value and not one read earlier by the caller.
    // For example, a row with retry 2 becomes 3.
    this.__preparedStmtOfBumpRetry = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Status is left as it was, so a 'PENDING' row stays eligible for the next pendingBatch
        // call after a failure.
        final String _query = "UPDATE outbox SET retry = retry + 1, lastError = ? WHERE uuid = ?";
        return _query;
      }
    };
  }

  // Inserts one outbox row. CoroutinesRoom.execute with true runs the callable off the calling
  // thread on the database's transaction path and resumes the caller with Unit.
  @Override
  public Object insertTrx(final OutboxEntity t, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The explicit transaction makes the insert all-or-nothing. If the insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfOutboxEntity.insert(t);
          // This line is only reached when the insert returned without an exception. Marking the
          // transaction successful here is what lets endTransaction commit rather than roll back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // endTransaction always runs, on success and on failure, so the database is never left
          // inside an open transaction.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts a list of items in one transaction, so either every row is written or none are. An
  // empty list commits a transaction with no changes.
  @Override
  public Object insertItems(final List<OutboxItemEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter reuses one compiled statement for every element of rows. A failure on any
          // element aborts the whole batch through the rollback below.
          __insertionAdapterOfOutboxItemEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Marks one transaction as accepted by the server. inv, trxId and warn may each be null and are
  // then stored as NULL, while now becomes syncedAtMs.
  @Override
  public Object markSynced(final String uuid, final String inv, final Long trxId,
      final String warn, final long now, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Takes the shared compiled statement for this call. The finally block at the end of the
        // callable gives it back.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSynced.acquire();
        // Parameters are bound before the transaction starts. The binding only touches the
        // statement object, while executeUpdateDelete is what writes to the table.
        int _argIndex = 1;
        if (inv == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, inv);
        }
        _argIndex = 2;
        // A null trxId is stored as NULL rather than 0, so a missing server id stays
        // distinguishable from a real one.
        if (trxId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, trxId);
        }
        _argIndex = 3;
        if (warn == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, warn);
        }
        _argIndex = 4;
        // now is stored as-is in syncedAtMs. oldSynced later compares it with its before argument,
        // so both must use the same clock unit, which by the column name is milliseconds.
        _stmt.bindLong(_argIndex, now);
        _argIndex = 5;
        _stmt.bindString(_argIndex, uuid);
        // The outer try guarantees the statement is released even if the transaction or the update
        // throws.
        try {
          __db.beginTransaction();
          try {
            // Updates at most the rows whose uuid matches. An unknown uuid updates nothing and
            // still commits without error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returning the statement lets the next markSynced call reuse it, and it also clears the
          // bindings left from this call.
          __preparedStmtOfMarkSynced.release(_stmt);
        }
      }
    }, $completion);
  }

  // Flags a transaction for manual attention. It follows the same acquire, bind, transaction and
  // release sequence as markSynced, but binds only two parameters.
  @Override
  public Object markReview(final String uuid, final String err,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkReview.acquire();
        int _argIndex = 1;
        // err is bound with bindString, which needs a non-null value. Callers must therefore
        // always pass some error text.
        _stmt.bindString(_argIndex, err);
        _argIndex = 2;
        _stmt.bindString(_argIndex, uuid);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkReview.release(_stmt);
        }
      }
    }, $completion);
  }

  // Records a failed send attempt while keeping the row queued. Each call raises retry by exactly
  // one and overwrites lastError with the new message.
  @Override
  public Object bumpRetry(final String uuid, final String err,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfBumpRetry.acquire();
        int _argIndex = 1;
        // Like markReview, err is bound as a non-null string at position 1 and uuid at position 2.
        _stmt.bindString(_argIndex, err);
        _argIndex = 2;
        _stmt.bindString(_argIndex, uuid);
        try {
          __db.beginTransaction();
          try {
            // The increment happens inside the database, so two quick calls on the same uuid add
            // two to retry, not one.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfBumpRetry.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns an observable list of the newest transactions for one store, newest first by
  // createdAtMs and capped at limit rows. By SQLite's LIMIT rules, a negative limit means no cap.
  @Override
  public Flow<List<OutboxEntity>> recent(final long storeId, final int limit) {
    final String _sql = "SELECT * FROM outbox WHERE storeId = ? ORDER BY createdAtMs DESC LIMIT ?";
    // The query object is taken from Room's pool with room for two arguments and is bound once.
    // Every re-run of the flow then uses the same storeId and limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, storeId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    // false means the query is not wrapped in a transaction. The table list {"outbox"} is what
    // makes the flow run the callable again after any write to outbox.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<List<OutboxEntity>>() {
      @Override
      public List<OutboxEntity> call() throws Exception {
        // Each emission opens a fresh cursor over the same bound query, and it is closed in the
        // finally block below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per cursor rather than once per row.
          // getColumnIndexOrThrow fails at once if a column is missing from the result.
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "storeId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfCashier = CursorUtil.getColumnIndexOrThrow(_cursor, "cashier");
          final int _cursorIndexOfInvoiceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNo");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfSubtotal = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal");
          final int _cursorIndexOfCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "couponId");
          final int _cursorIndexOfCouponCode = CursorUtil.getColumnIndexOrThrow(_cursor, "couponCode");
          final int _cursorIndexOfCouponDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "couponDiscount");
          final int _cursorIndexOfUniqueCode = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueCode");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "paid");
          final int _cursorIndexOfChange = CursorUtil.getColumnIndexOrThrow(_cursor, "change");
          final int _cursorIndexOfProofPath = CursorUtil.getColumnIndexOrThrow(_cursor, "proofPath");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRetry = CursorUtil.getColumnIndexOrThrow(_cursor, "retry");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final int _cursorIndexOfServerInvoice = CursorUtil.getColumnIndexOrThrow(_cursor, "serverInvoice");
          final int _cursorIndexOfServerTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTrxId");
          final int _cursorIndexOfWarnings = CursorUtil.getColumnIndexOrThrow(_cursor, "warnings");
          final int _cursorIndexOfSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAtMs");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "customerPhone");
          // The list is pre-sized from the cursor's row count. When nothing matches, an empty list
          // is emitted, not null.
          final List<OutboxEntity> _result = new ArrayList<OutboxEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OutboxEntity _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final long _tmpStoreId;
            _tmpStoreId = _cursor.getLong(_cursorIndexOfStoreId);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpCashier;
            _tmpCashier = _cursor.getString(_cursorIndexOfCashier);
            final String _tmpInvoiceNo;
            _tmpInvoiceNo = _cursor.getString(_cursorIndexOfInvoiceNo);
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final double _tmpSubtotal;
            _tmpSubtotal = _cursor.getDouble(_cursorIndexOfSubtotal);
            final long _tmpCouponId;
            _tmpCouponId = _cursor.getLong(_cursorIndexOfCouponId);
            final String _tmpCouponCode;
            _tmpCouponCode = _cursor.getString(_cursorIndexOfCouponCode);
            final double _tmpCouponDiscount;
            _tmpCouponDiscount = _cursor.getDouble(_cursorIndexOfCouponDiscount);
            final int _tmpUniqueCode;
            _tmpUniqueCode = _cursor.getInt(_cursorIndexOfUniqueCode);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            final double _tmpPaid;
            _tmpPaid = _cursor.getDouble(_cursorIndexOfPaid);
            final double _tmpChange;
            _tmpChange = _cursor.getDouble(_cursorIndexOfChange);
            final String _tmpProofPath;
            // Nullable columns are checked with isNull first, so NULL comes back as a Java null
            // rather than an empty string or 0.
            if (_cursor.isNull(_cursorIndexOfProofPath)) {
              _tmpProofPath = null;
            } else {
              _tmpProofPath = _cursor.getString(_cursorIndexOfProofPath);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpRetry;
            _tmpRetry = _cursor.getInt(_cursorIndexOfRetry);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final String _tmpServerInvoice;
            if (_cursor.isNull(_cursorIndexOfServerInvoice)) {
              _tmpServerInvoice = null;
            } else {
              _tmpServerInvoice = _cursor.getString(_cursorIndexOfServerInvoice);
            }
            // serverTrxId and syncedAtMs are read into boxed Long values so they can carry null.
            // This mirrors how the insert adapter bound them.
            final Long _tmpServerTrxId;
            if (_cursor.isNull(_cursorIndexOfServerTrxId)) {
              _tmpServerTrxId = null;
            } else {
              _tmpServerTrxId = _cursor.getLong(_cursorIndexOfServerTrxId);
            }
            final String _tmpWarnings;
            if (_cursor.isNull(_cursorIndexOfWarnings)) {
              _tmpWarnings = null;
            } else {
              _tmpWarnings = _cursor.getString(_cursorIndexOfWarnings);
            }
            final Long _tmpSyncedAtMs;
            if (_cursor.isNull(_cursorIndexOfSyncedAtMs)) {
              _tmpSyncedAtMs = null;
            } else {
              _tmpSyncedAtMs = _cursor.getLong(_cursorIndexOfSyncedAtMs);
            }
            final String _tmpCustomerName;
            _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            final String _tmpCustomerPhone;
            _tmpCustomerPhone = _cursor.getString(_cursorIndexOfCustomerPhone);
            // The constructor argument order must match OutboxEntity's constructor exactly, as it
            // is positional. Swapping two values of the same type, such as total and paid, would
            // compile but store them in the wrong fields.
            _item = new OutboxEntity(_tmpUuid,_tmpStoreId,_tmpUserId,_tmpCashier,_tmpInvoiceNo,_tmpCreatedAtMs,_tmpCreatedAt,_tmpMethod,_tmpSubtotal,_tmpCouponId,_tmpCouponCode,_tmpCouponDiscount,_tmpUniqueCode,_tmpTotal,_tmpPaid,_tmpChange,_tmpProofPath,_tmpStatus,_tmpRetry,_tmpLastError,_tmpServerInvoice,_tmpServerTrxId,_tmpWarnings,_tmpSyncedAtMs,_tmpCustomerName,_tmpCustomerPhone);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on every path. The pooled query is not released here because the
          // flow may run again.
          _cursor.close();
        }
      }

      // Because the flow keeps re-running the query, the pooled query object is given back only
      // when this callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Observes how many transactions in a store are still 'PENDING'. It emits a new count after any
  // change to outbox.
  @Override
  public Flow<Integer> pendingCount(final long storeId) {
    // Filters by status and storeId only, so pending rows from every user in the store are
    // counted. pendingBatch, by contrast, also filters by userId.
    final String _sql = "SELECT COUNT(*) FROM outbox WHERE status = 'PENDING' AND storeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, storeId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) returns exactly one row, even when it is 0. The else branch only guards
          // against a cursor that has no rows at all.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // With no row, the count falls back to 0 rather than emitting null.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released when the callable is collected, as in recent.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Observes the number of 'REVIEW' rows for a store. It works exactly like pendingCount,
  // differing only in the status literal.
  @Override
  public Flow<Integer> reviewCount(final long storeId) {
    // For example, a store with three rows that markReview has flagged emits 3. After one of them
    // is deleted through deleteTrx, the flow emits 2.
    final String _sql = "SELECT COUNT(*) FROM outbox WHERE status = 'REVIEW' AND storeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, storeId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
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
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Fetches one batch of pending transactions for a store and user, oldest first, for sending.
  // This is a one-shot read, not a Flow.
  @Override
  public Object pendingBatch(final long storeId, final long userId, final int limit,
      final Continuation<? super List<OutboxEntity>> $completion) {
    // Ascending createdAtMs means rows leave in the order they were made. For example, rows
    // created at 1000, 3000 and 2000 ms with limit 2 return the 1000 and 2000 rows.
    final String _sql = "SELECT * FROM outbox WHERE status = 'PENDING' AND storeId = ? AND userId = ? ORDER BY createdAtMs ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, storeId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    // The signal lets the running query stop if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened, since this is a single read. The query object is
    // released in this callable's finally block because it runs only once.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OutboxEntity>>() {
      @Override
      public List<OutboxEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "storeId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfCashier = CursorUtil.getColumnIndexOrThrow(_cursor, "cashier");
          final int _cursorIndexOfInvoiceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNo");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfSubtotal = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal");
          final int _cursorIndexOfCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "couponId");
          final int _cursorIndexOfCouponCode = CursorUtil.getColumnIndexOrThrow(_cursor, "couponCode");
          final int _cursorIndexOfCouponDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "couponDiscount");
          final int _cursorIndexOfUniqueCode = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueCode");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "paid");
          final int _cursorIndexOfChange = CursorUtil.getColumnIndexOrThrow(_cursor, "change");
          final int _cursorIndexOfProofPath = CursorUtil.getColumnIndexOrThrow(_cursor, "proofPath");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRetry = CursorUtil.getColumnIndexOrThrow(_cursor, "retry");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final int _cursorIndexOfServerInvoice = CursorUtil.getColumnIndexOrThrow(_cursor, "serverInvoice");
          final int _cursorIndexOfServerTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTrxId");
          final int _cursorIndexOfWarnings = CursorUtil.getColumnIndexOrThrow(_cursor, "warnings");
          final int _cursorIndexOfSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAtMs");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "customerPhone");
          // Empty when nothing is pending, in which case the caller receives an empty list rather
          // than null.
          final List<OutboxEntity> _result = new ArrayList<OutboxEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OutboxEntity _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final long _tmpStoreId;
            _tmpStoreId = _cursor.getLong(_cursorIndexOfStoreId);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpCashier;
            _tmpCashier = _cursor.getString(_cursorIndexOfCashier);
            final String _tmpInvoiceNo;
            _tmpInvoiceNo = _cursor.getString(_cursorIndexOfInvoiceNo);
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final double _tmpSubtotal;
            _tmpSubtotal = _cursor.getDouble(_cursorIndexOfSubtotal);
            final long _tmpCouponId;
            _tmpCouponId = _cursor.getLong(_cursorIndexOfCouponId);
            final String _tmpCouponCode;
            _tmpCouponCode = _cursor.getString(_cursorIndexOfCouponCode);
            final double _tmpCouponDiscount;
            _tmpCouponDiscount = _cursor.getDouble(_cursorIndexOfCouponDiscount);
            final int _tmpUniqueCode;
            _tmpUniqueCode = _cursor.getInt(_cursorIndexOfUniqueCode);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            final double _tmpPaid;
            _tmpPaid = _cursor.getDouble(_cursorIndexOfPaid);
            final double _tmpChange;
            _tmpChange = _cursor.getDouble(_cursorIndexOfChange);
            final String _tmpProofPath;
            if (_cursor.isNull(_cursorIndexOfProofPath)) {
              _tmpProofPath = null;
            } else {
              _tmpProofPath = _cursor.getString(_cursorIndexOfProofPath);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpRetry;
            _tmpRetry = _cursor.getInt(_cursorIndexOfRetry);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final String _tmpServerInvoice;
            if (_cursor.isNull(_cursorIndexOfServerInvoice)) {
              _tmpServerInvoice = null;
            } else {
              _tmpServerInvoice = _cursor.getString(_cursorIndexOfServerInvoice);
            }
            final Long _tmpServerTrxId;
            if (_cursor.isNull(_cursorIndexOfServerTrxId)) {
              _tmpServerTrxId = null;
            } else {
              _tmpServerTrxId = _cursor.getLong(_cursorIndexOfServerTrxId);
            }
            final String _tmpWarnings;
            if (_cursor.isNull(_cursorIndexOfWarnings)) {
              _tmpWarnings = null;
            } else {
              _tmpWarnings = _cursor.getString(_cursorIndexOfWarnings);
            }
            final Long _tmpSyncedAtMs;
            if (_cursor.isNull(_cursorIndexOfSyncedAtMs)) {
              _tmpSyncedAtMs = null;
            } else {
              _tmpSyncedAtMs = _cursor.getLong(_cursorIndexOfSyncedAtMs);
            }
            final String _tmpCustomerName;
            _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            final String _tmpCustomerPhone;
            _tmpCustomerPhone = _cursor.getString(_cursorIndexOfCustomerPhone);
            // Rows are mapped the same way as in recent. Only the SQL filter and the ordering
            // differ.
            _item = new OutboxEntity(_tmpUuid,_tmpStoreId,_tmpUserId,_tmpCashier,_tmpInvoiceNo,_tmpCreatedAtMs,_tmpCreatedAt,_tmpMethod,_tmpSubtotal,_tmpCouponId,_tmpCouponCode,_tmpCouponDiscount,_tmpUniqueCode,_tmpTotal,_tmpPaid,_tmpChange,_tmpProofPath,_tmpStatus,_tmpRetry,_tmpLastError,_tmpServerInvoice,_tmpServerTrxId,_tmpWarnings,_tmpSyncedAtMs,_tmpCustomerName,_tmpCustomerPhone);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the Flow methods, the one-shot reads release the pooled query as soon as the
          // single read finishes.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Observes per-payment-method sale counts and totals for a store within a time window. Both from
  // and to are inclusive, and there is no status filter, so PENDING, REVIEW and SYNCED rows are
  // all counted.
  @Override
  public Flow<List<MethodTotal>> salesByMethod(final long storeId, final long from, final long to) {
    // GROUP BY gives one row per distinct method. For example, rows CASH 10000, CASH 5000 and QRIS
    // 20000 in range give (CASH, 2, 15000.0) and (QRIS, 1, 20000.0). COALESCE turns a NULL sum
    // into 0.
    final String _sql = "SELECT method AS method, COUNT(*) AS cnt, COALESCE(SUM(total), 0) AS total FROM outbox WHERE storeId = ? AND createdAtMs >= ? AND createdAtMs <= ? GROUP BY method";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, storeId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    _statement.bindLong(_argIndex, to);
    // The flow watches outbox, so any sale inserted or status changed inside the window updates
    // the totals.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<List<MethodTotal>>() {
      @Override
      public List<MethodTotal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // No matching rows means no groups, so the result is an empty list rather than a zero
          // row per method.
          final List<MethodTotal> _result = new ArrayList<MethodTotal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MethodTotal _item;
            final String _tmpMethod;
            // Values are read by position 0, 1 and 2, which depends on the SELECT listing method,
            // cnt and total in that order. Reordering the SELECT would mix up the fields.
            _tmpMethod = _cursor.getString(0);
            final int _tmpCnt;
            _tmpCnt = _cursor.getInt(1);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(2);
            _item = new MethodTotal(_tmpMethod,_tmpCnt,_tmpTotal);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same grouped query as salesByMethod, run once and returned through the coroutine instead of
  // observed. The shared SQL text means both give identical figures for the same arguments.
  @Override
  public Object salesByMethodOnce(final long storeId, final long from, final long to,
      final Continuation<? super List<MethodTotal>> $completion) {
    final String _sql = "SELECT method AS method, COUNT(*) AS cnt, COALESCE(SUM(total), 0) AS total FROM outbox WHERE storeId = ? AND createdAtMs >= ? AND createdAtMs <= ? GROUP BY method";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, storeId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    _statement.bindLong(_argIndex, to);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MethodTotal>>() {
      @Override
      public List<MethodTotal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<MethodTotal> _result = new ArrayList<MethodTotal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MethodTotal _item;
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(0);
            final int _tmpCnt;
            _tmpCnt = _cursor.getInt(1);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(2);
            _item = new MethodTotal(_tmpMethod,_tmpCnt,_tmpTotal);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The pooled query goes back as soon as the single read finishes, because this call
          // never re-runs.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Observes every line item whose parent transaction is 'PENDING' in the given store. Items of
  // synced or review rows are left out.
  @Override
  public Flow<List<OutboxItemEntity>> pendingItems(final long storeId) {
    // The inner join drops items whose trxUuid has no matching outbox row, and items of other
    // stores. Only the item columns are selected through i.*.
    final String _sql = "SELECT i.* FROM outbox_items i INNER JOIN outbox o ON o.uuid = i.trxUuid WHERE o.status = 'PENDING' AND o.storeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, storeId);
    // Both tables are listed, so the flow re-emits when items are added or deleted and also when a
    // parent row's status changes, for example after markSynced.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox_items",
        "outbox"}, new Callable<List<OutboxItemEntity>>() {
      @Override
      public List<OutboxItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Item columns are looked up by name. Because the join selects only i.*, these names
          // cannot clash with outbox columns.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTrxUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "trxUuid");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfVariantId = CursorUtil.getColumnIndexOrThrow(_cursor, "variantId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfVariantName = CursorUtil.getColumnIndexOrThrow(_cursor, "variantName");
          final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfQty = CursorUtil.getColumnIndexOrThrow(_cursor, "qty");
          final int _cursorIndexOfBundleJson = CursorUtil.getColumnIndexOrThrow(_cursor, "bundleJson");
          final List<OutboxItemEntity> _result = new ArrayList<OutboxItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OutboxItemEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTrxUuid;
            _tmpTrxUuid = _cursor.getString(_cursorIndexOfTrxUuid);
            final long _tmpProductId;
            _tmpProductId = _cursor.getLong(_cursorIndexOfProductId);
            final Long _tmpVariantId;
            // A NULL variantId comes back as a null Long, matching how the item insert adapter
            // stored it.
            if (_cursor.isNull(_cursorIndexOfVariantId)) {
              _tmpVariantId = null;
            } else {
              _tmpVariantId = _cursor.getLong(_cursorIndexOfVariantId);
            }
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpVariantName;
            _tmpVariantName = _cursor.getString(_cursorIndexOfVariantName);
            final String _tmpEmoji;
            _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
            final double _tmpPrice;
            _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
            final int _tmpQty;
            _tmpQty = _cursor.getInt(_cursorIndexOfQty);
            final String _tmpBundleJson;
            if (_cursor.isNull(_cursorIndexOfBundleJson)) {
              _tmpBundleJson = null;
            } else {
              _tmpBundleJson = _cursor.getString(_cursorIndexOfBundleJson);
            }
            // The argument order must follow OutboxItemEntity's constructor. For example, an item
            // stored with price 15000.0 and qty 2 comes back with those values, and nothing is
            // multiplied here.
            _item = new OutboxItemEntity(_tmpId,_tmpTrxUuid,_tmpProductId,_tmpVariantId,_tmpName,_tmpVariantName,_tmpEmoji,_tmpPrice,_tmpQty,_tmpBundleJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Loads all line items of one transaction by its uuid. It returns an empty list when that
  // transaction has none or does not exist.
  @Override
  public Object itemsOf(final String uuid,
      final Continuation<? super List<OutboxItemEntity>> $completion) {
    // There is no ORDER BY, so the order of items is whatever SQLite returns. Callers must not
    // depend on insertion order.
    final String _sql = "SELECT * FROM outbox_items WHERE trxUuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, uuid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OutboxItemEntity>>() {
      @Override
      public List<OutboxItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTrxUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "trxUuid");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfVariantId = CursorUtil.getColumnIndexOrThrow(_cursor, "variantId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfVariantName = CursorUtil.getColumnIndexOrThrow(_cursor, "variantName");
          final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfQty = CursorUtil.getColumnIndexOrThrow(_cursor, "qty");
          final int _cursorIndexOfBundleJson = CursorUtil.getColumnIndexOrThrow(_cursor, "bundleJson");
          // Rows are mapped with the same column handling as in pendingItems.
          final List<OutboxItemEntity> _result = new ArrayList<OutboxItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OutboxItemEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTrxUuid;
            _tmpTrxUuid = _cursor.getString(_cursorIndexOfTrxUuid);
            final long _tmpProductId;
            _tmpProductId = _cursor.getLong(_cursorIndexOfProductId);
            final Long _tmpVariantId;
            if (_cursor.isNull(_cursorIndexOfVariantId)) {
              _tmpVariantId = null;
            } else {
              _tmpVariantId = _cursor.getLong(_cursorIndexOfVariantId);
            }
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpVariantName;
            _tmpVariantName = _cursor.getString(_cursorIndexOfVariantName);
            final String _tmpEmoji;
            _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
            final double _tmpPrice;
            _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
            final int _tmpQty;
            _tmpQty = _cursor.getInt(_cursorIndexOfQty);
            final String _tmpBundleJson;
            if (_cursor.isNull(_cursorIndexOfBundleJson)) {
              _tmpBundleJson = null;
            } else {
              _tmpBundleJson = _cursor.getString(_cursorIndexOfBundleJson);
            }
            _item = new OutboxItemEntity(_tmpId,_tmpTrxUuid,_tmpProductId,_tmpVariantId,_tmpName,_tmpVariantName,_tmpEmoji,_tmpPrice,_tmpQty,_tmpBundleJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single read, as in the other one-shot queries.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads one transaction by uuid. It resumes with null when no row has that uuid.
  @Override
  public Object get(final String uuid, final Continuation<? super OutboxEntity> $completion) {
    // Filters on uuid alone, with no storeId or status check, so a row of any store or state is
    // returned.
    final String _sql = "SELECT * FROM outbox WHERE uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, uuid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OutboxEntity>() {
      @Override
      public OutboxEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "storeId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfCashier = CursorUtil.getColumnIndexOrThrow(_cursor, "cashier");
          final int _cursorIndexOfInvoiceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNo");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfSubtotal = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal");
          final int _cursorIndexOfCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "couponId");
          final int _cursorIndexOfCouponCode = CursorUtil.getColumnIndexOrThrow(_cursor, "couponCode");
          final int _cursorIndexOfCouponDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "couponDiscount");
          final int _cursorIndexOfUniqueCode = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueCode");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "paid");
          final int _cursorIndexOfChange = CursorUtil.getColumnIndexOrThrow(_cursor, "change");
          final int _cursorIndexOfProofPath = CursorUtil.getColumnIndexOrThrow(_cursor, "proofPath");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRetry = CursorUtil.getColumnIndexOrThrow(_cursor, "retry");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final int _cursorIndexOfServerInvoice = CursorUtil.getColumnIndexOrThrow(_cursor, "serverInvoice");
          final int _cursorIndexOfServerTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTrxId");
          final int _cursorIndexOfWarnings = CursorUtil.getColumnIndexOrThrow(_cursor, "warnings");
          final int _cursorIndexOfSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAtMs");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "customerPhone");
          final OutboxEntity _result;
          // moveToFirst reads only the first row. Any further rows with the same uuid would be
          // ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final long _tmpStoreId;
            _tmpStoreId = _cursor.getLong(_cursorIndexOfStoreId);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpCashier;
            _tmpCashier = _cursor.getString(_cursorIndexOfCashier);
            final String _tmpInvoiceNo;
            _tmpInvoiceNo = _cursor.getString(_cursorIndexOfInvoiceNo);
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final double _tmpSubtotal;
            _tmpSubtotal = _cursor.getDouble(_cursorIndexOfSubtotal);
            final long _tmpCouponId;
            _tmpCouponId = _cursor.getLong(_cursorIndexOfCouponId);
            final String _tmpCouponCode;
            _tmpCouponCode = _cursor.getString(_cursorIndexOfCouponCode);
            final double _tmpCouponDiscount;
            _tmpCouponDiscount = _cursor.getDouble(_cursorIndexOfCouponDiscount);
            final int _tmpUniqueCode;
            _tmpUniqueCode = _cursor.getInt(_cursorIndexOfUniqueCode);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            final double _tmpPaid;
            _tmpPaid = _cursor.getDouble(_cursorIndexOfPaid);
            final double _tmpChange;
            _tmpChange = _cursor.getDouble(_cursorIndexOfChange);
            final String _tmpProofPath;
            if (_cursor.isNull(_cursorIndexOfProofPath)) {
              _tmpProofPath = null;
            } else {
              _tmpProofPath = _cursor.getString(_cursorIndexOfProofPath);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpRetry;
            _tmpRetry = _cursor.getInt(_cursorIndexOfRetry);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final String _tmpServerInvoice;
            if (_cursor.isNull(_cursorIndexOfServerInvoice)) {
              _tmpServerInvoice = null;
            } else {
              _tmpServerInvoice = _cursor.getString(_cursorIndexOfServerInvoice);
            }
            final Long _tmpServerTrxId;
            if (_cursor.isNull(_cursorIndexOfServerTrxId)) {
              _tmpServerTrxId = null;
            } else {
              _tmpServerTrxId = _cursor.getLong(_cursorIndexOfServerTrxId);
            }
            final String _tmpWarnings;
            if (_cursor.isNull(_cursorIndexOfWarnings)) {
              _tmpWarnings = null;
            } else {
              _tmpWarnings = _cursor.getString(_cursorIndexOfWarnings);
            }
            final Long _tmpSyncedAtMs;
            if (_cursor.isNull(_cursorIndexOfSyncedAtMs)) {
              _tmpSyncedAtMs = null;
            } else {
              _tmpSyncedAtMs = _cursor.getLong(_cursorIndexOfSyncedAtMs);
            }
            final String _tmpCustomerName;
            _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            final String _tmpCustomerPhone;
            _tmpCustomerPhone = _cursor.getString(_cursorIndexOfCustomerPhone);
            _result = new OutboxEntity(_tmpUuid,_tmpStoreId,_tmpUserId,_tmpCashier,_tmpInvoiceNo,_tmpCreatedAtMs,_tmpCreatedAt,_tmpMethod,_tmpSubtotal,_tmpCouponId,_tmpCouponCode,_tmpCouponDiscount,_tmpUniqueCode,_tmpTotal,_tmpPaid,_tmpChange,_tmpProofPath,_tmpStatus,_tmpRetry,_tmpLastError,_tmpServerInvoice,_tmpServerTrxId,_tmpWarnings,_tmpSyncedAtMs,_tmpCustomerName,_tmpCustomerPhone);
          } else {
            // No match gives null, so callers of this suspend function must handle a missing
            // transaction.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Observes up to 50 of a store's newest transactions created at or after from whose local or
  // server invoice number matches q. Rows in 'REVIEW' are excluded.
  @Override
  public Flow<List<OutboxEntity>> searchSales(final long storeId, final String q, final long from) {
    // q is used as a LIKE pattern as given, so wildcards come from the caller. For example,
    // "%0042%" matches invoiceNo "INV-0042". IFNULL turns a missing serverInvoice into '', which
    // only a pattern like "%" matches. SQLite's LIKE ignores ASCII case by default.
    final String _sql = "SELECT * FROM outbox WHERE storeId = ? AND status != 'REVIEW' AND createdAtMs >= ? AND (invoiceNo LIKE ? OR IFNULL(serverInvoice, '') LIKE ?) ORDER BY createdAtMs DESC LIMIT 50";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, storeId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    // The same q is bound twice, once for invoiceNo at position 3 and once for serverInvoice at
    // position 4, because each placeholder needs its own value.
    _statement.bindString(_argIndex, q);
    _argIndex = 4;
    _statement.bindString(_argIndex, q);
    // Any write to outbox re-runs the search with the same bound q and from. A new search term
    // therefore needs a new call, which builds a new flow.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<List<OutboxEntity>>() {
      @Override
      public List<OutboxEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "storeId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfCashier = CursorUtil.getColumnIndexOrThrow(_cursor, "cashier");
          final int _cursorIndexOfInvoiceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNo");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfSubtotal = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal");
          final int _cursorIndexOfCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "couponId");
          final int _cursorIndexOfCouponCode = CursorUtil.getColumnIndexOrThrow(_cursor, "couponCode");
          final int _cursorIndexOfCouponDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "couponDiscount");
          final int _cursorIndexOfUniqueCode = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueCode");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "paid");
          final int _cursorIndexOfChange = CursorUtil.getColumnIndexOrThrow(_cursor, "change");
          final int _cursorIndexOfProofPath = CursorUtil.getColumnIndexOrThrow(_cursor, "proofPath");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRetry = CursorUtil.getColumnIndexOrThrow(_cursor, "retry");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final int _cursorIndexOfServerInvoice = CursorUtil.getColumnIndexOrThrow(_cursor, "serverInvoice");
          final int _cursorIndexOfServerTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTrxId");
          final int _cursorIndexOfWarnings = CursorUtil.getColumnIndexOrThrow(_cursor, "warnings");
          final int _cursorIndexOfSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAtMs");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "customerPhone");
          // At most 50 rows, fixed in the SQL, so the list never grows past that no matter how
          // many sales match.
          final List<OutboxEntity> _result = new ArrayList<OutboxEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OutboxEntity _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final long _tmpStoreId;
            _tmpStoreId = _cursor.getLong(_cursorIndexOfStoreId);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpCashier;
            _tmpCashier = _cursor.getString(_cursorIndexOfCashier);
            final String _tmpInvoiceNo;
            _tmpInvoiceNo = _cursor.getString(_cursorIndexOfInvoiceNo);
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final double _tmpSubtotal;
            _tmpSubtotal = _cursor.getDouble(_cursorIndexOfSubtotal);
            final long _tmpCouponId;
            _tmpCouponId = _cursor.getLong(_cursorIndexOfCouponId);
            final String _tmpCouponCode;
            _tmpCouponCode = _cursor.getString(_cursorIndexOfCouponCode);
            final double _tmpCouponDiscount;
            _tmpCouponDiscount = _cursor.getDouble(_cursorIndexOfCouponDiscount);
            final int _tmpUniqueCode;
            _tmpUniqueCode = _cursor.getInt(_cursorIndexOfUniqueCode);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            final double _tmpPaid;
            _tmpPaid = _cursor.getDouble(_cursorIndexOfPaid);
            final double _tmpChange;
            _tmpChange = _cursor.getDouble(_cursorIndexOfChange);
            final String _tmpProofPath;
            if (_cursor.isNull(_cursorIndexOfProofPath)) {
              _tmpProofPath = null;
            } else {
              _tmpProofPath = _cursor.getString(_cursorIndexOfProofPath);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpRetry;
            _tmpRetry = _cursor.getInt(_cursorIndexOfRetry);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final String _tmpServerInvoice;
            if (_cursor.isNull(_cursorIndexOfServerInvoice)) {
              _tmpServerInvoice = null;
            } else {
              _tmpServerInvoice = _cursor.getString(_cursorIndexOfServerInvoice);
            }
            final Long _tmpServerTrxId;
            if (_cursor.isNull(_cursorIndexOfServerTrxId)) {
              _tmpServerTrxId = null;
            } else {
              _tmpServerTrxId = _cursor.getLong(_cursorIndexOfServerTrxId);
            }
            final String _tmpWarnings;
            if (_cursor.isNull(_cursorIndexOfWarnings)) {
              _tmpWarnings = null;
            } else {
              _tmpWarnings = _cursor.getString(_cursorIndexOfWarnings);
            }
            final Long _tmpSyncedAtMs;
            if (_cursor.isNull(_cursorIndexOfSyncedAtMs)) {
              _tmpSyncedAtMs = null;
            } else {
              _tmpSyncedAtMs = _cursor.getLong(_cursorIndexOfSyncedAtMs);
            }
            final String _tmpCustomerName;
            _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            final String _tmpCustomerPhone;
            _tmpCustomerPhone = _cursor.getString(_cursorIndexOfCustomerPhone);
            _item = new OutboxEntity(_tmpUuid,_tmpStoreId,_tmpUserId,_tmpCashier,_tmpInvoiceNo,_tmpCreatedAtMs,_tmpCreatedAt,_tmpMethod,_tmpSubtotal,_tmpCouponId,_tmpCouponCode,_tmpCouponDiscount,_tmpUniqueCode,_tmpTotal,_tmpPaid,_tmpChange,_tmpProofPath,_tmpStatus,_tmpRetry,_tmpLastError,_tmpServerInvoice,_tmpServerTrxId,_tmpWarnings,_tmpSyncedAtMs,_tmpCustomerName,_tmpCustomerPhone);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Lists synced transactions whose syncedAtMs is strictly before the given time, in one read. The
  // caller can then pass their uuids to deleteTrx and deleteItems.
  @Override
  public Object oldSynced(final long before,
      final Continuation<? super List<OutboxEntity>> $completion) {
    // Rows with NULL syncedAtMs never match, because a comparison with NULL is not true in SQL.
    // For example, with before = 5000, a row synced at 4999 is returned and one synced at 5000 is
    // not.
    final String _sql = "SELECT * FROM outbox WHERE status = 'SYNCED' AND syncedAtMs < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, before);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OutboxEntity>>() {
      @Override
      public List<OutboxEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "storeId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfCashier = CursorUtil.getColumnIndexOrThrow(_cursor, "cashier");
          final int _cursorIndexOfInvoiceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNo");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfSubtotal = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal");
          final int _cursorIndexOfCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "couponId");
          final int _cursorIndexOfCouponCode = CursorUtil.getColumnIndexOrThrow(_cursor, "couponCode");
          final int _cursorIndexOfCouponDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "couponDiscount");
          final int _cursorIndexOfUniqueCode = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueCode");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "paid");
          final int _cursorIndexOfChange = CursorUtil.getColumnIndexOrThrow(_cursor, "change");
          final int _cursorIndexOfProofPath = CursorUtil.getColumnIndexOrThrow(_cursor, "proofPath");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfRetry = CursorUtil.getColumnIndexOrThrow(_cursor, "retry");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final int _cursorIndexOfServerInvoice = CursorUtil.getColumnIndexOrThrow(_cursor, "serverInvoice");
          final int _cursorIndexOfServerTrxId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTrxId");
          final int _cursorIndexOfWarnings = CursorUtil.getColumnIndexOrThrow(_cursor, "warnings");
          final int _cursorIndexOfSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAtMs");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "customerPhone");
          final List<OutboxEntity> _result = new ArrayList<OutboxEntity>(_cursor.getCount());
          // Every column is copied, including customer fields and proofPath. Callers therefore see
          // the full row they are about to delete.
          while (_cursor.moveToNext()) {
            final OutboxEntity _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final long _tmpStoreId;
            _tmpStoreId = _cursor.getLong(_cursorIndexOfStoreId);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpCashier;
            _tmpCashier = _cursor.getString(_cursorIndexOfCashier);
            final String _tmpInvoiceNo;
            _tmpInvoiceNo = _cursor.getString(_cursorIndexOfInvoiceNo);
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final double _tmpSubtotal;
            _tmpSubtotal = _cursor.getDouble(_cursorIndexOfSubtotal);
            final long _tmpCouponId;
            _tmpCouponId = _cursor.getLong(_cursorIndexOfCouponId);
            final String _tmpCouponCode;
            _tmpCouponCode = _cursor.getString(_cursorIndexOfCouponCode);
            final double _tmpCouponDiscount;
            _tmpCouponDiscount = _cursor.getDouble(_cursorIndexOfCouponDiscount);
            final int _tmpUniqueCode;
            _tmpUniqueCode = _cursor.getInt(_cursorIndexOfUniqueCode);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            final double _tmpPaid;
            _tmpPaid = _cursor.getDouble(_cursorIndexOfPaid);
            final double _tmpChange;
            _tmpChange = _cursor.getDouble(_cursorIndexOfChange);
            final String _tmpProofPath;
            if (_cursor.isNull(_cursorIndexOfProofPath)) {
              _tmpProofPath = null;
            } else {
              _tmpProofPath = _cursor.getString(_cursorIndexOfProofPath);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpRetry;
            _tmpRetry = _cursor.getInt(_cursorIndexOfRetry);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final String _tmpServerInvoice;
            if (_cursor.isNull(_cursorIndexOfServerInvoice)) {
              _tmpServerInvoice = null;
            } else {
              _tmpServerInvoice = _cursor.getString(_cursorIndexOfServerInvoice);
            }
            final Long _tmpServerTrxId;
            if (_cursor.isNull(_cursorIndexOfServerTrxId)) {
              _tmpServerTrxId = null;
            } else {
              _tmpServerTrxId = _cursor.getLong(_cursorIndexOfServerTrxId);
            }
            final String _tmpWarnings;
            if (_cursor.isNull(_cursorIndexOfWarnings)) {
              _tmpWarnings = null;
            } else {
              _tmpWarnings = _cursor.getString(_cursorIndexOfWarnings);
            }
            final Long _tmpSyncedAtMs;
            if (_cursor.isNull(_cursorIndexOfSyncedAtMs)) {
              _tmpSyncedAtMs = null;
            } else {
              _tmpSyncedAtMs = _cursor.getLong(_cursorIndexOfSyncedAtMs);
            }
            final String _tmpCustomerName;
            _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            final String _tmpCustomerPhone;
            _tmpCustomerPhone = _cursor.getString(_cursorIndexOfCustomerPhone);
            _item = new OutboxEntity(_tmpUuid,_tmpStoreId,_tmpUserId,_tmpCashier,_tmpInvoiceNo,_tmpCreatedAtMs,_tmpCreatedAt,_tmpMethod,_tmpSubtotal,_tmpCouponId,_tmpCouponCode,_tmpCouponDiscount,_tmpUniqueCode,_tmpTotal,_tmpPaid,_tmpChange,_tmpProofPath,_tmpStatus,_tmpRetry,_tmpLastError,_tmpServerInvoice,_tmpServerTrxId,_tmpWarnings,_tmpSyncedAtMs,_tmpCustomerName,_tmpCustomerPhone);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Deletes outbox rows whose uuid is in the list, in one transaction. Their items in outbox_items
  // are not touched here.
  @Override
  public Object deleteTrx(final List<String> uuids,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The SQL is built for each call because the number of placeholders depends on how many
        // uuids are passed.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM outbox WHERE uuid IN (");
        final int _inputSize = uuids.size();
        // Appends one "?" per uuid, separated by commas. For example, three uuids give "DELETE
        // FROM outbox WHERE uuid IN (?,?,?)".
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Unlike the shared statements, this one is compiled fresh for each call, because its text
        // changes with the list size.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Bind positions start at 1 and follow list order. Duplicate uuids simply fill two
        // placeholders with the same value.
        for (String _item : uuids) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        // The delete runs inside its own transaction, so either all listed rows go or none do.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes every item belonging to the listed transaction uuids. It is the counterpart of
  // deleteTrx, which leaves item rows alone.
  @Override
  public Object deleteItems(final List<String> uuids,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Matches on trxUuid, so all items of each listed transaction are deleted together. For
        // example, two uuids with 3 and 4 items remove 7 rows.
        _stringBuilder.append("DELETE FROM outbox_items WHERE trxUuid IN (");
        final int _inputSize = uuids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : uuids) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column here is bound and read with the built-in string,
  // long and double accessors, and none needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
