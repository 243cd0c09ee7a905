/*
 * Checks that the application opens its Room database both fresh and over an older file. The test
 * first reads the schema the fresh database was built with. It then writes that schema by hand
 * into a new file stamped version 16, with one outbox row in the old shape. Finally it reopens
 * through Graph so the migration runs, and checks the row survived.
 */
package com.pelleria.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.pelleria.app.Graph
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's database as the application opens it: fresh, and from version 16 through its migration. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun resetWorkManager() {
        // Clears the WorkManager singleton so the next test's application can set up WorkManager
        // again.
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun opensFreshAndMigratesFromVersion16KeepingTheRows() = runBlocking {
        // Fresh: the application opened version 17 with every table its DAOs query.
        assertNull(Graph.db.outbox().get("none"))
        assertNull(Graph.db.catalog().getById(1))
        // Collects the CREATE statement of every table and index, leaving out SQLite's own tables
        // and Room's bookkeeping tables, so the hand-built file matches the fresh schema exactly.
        val schema = Graph.db.openHelper.readableDatabase.query("SELECT name, sql FROM sqlite_master WHERE type IN ('table','index') AND sql IS NOT NULL AND name NOT LIKE 'sqlite_%' AND name NOT IN ('room_master_table', 'android_metadata')")
            .use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) } }
        // Closed first so the file can be deleted and rebuilt underneath it.
        Graph.db.close()

        // Version 16: the same schema, but the outbox without the customer columns that 16 -> 17 adds.
        val file = ctx.getDatabasePath("kk.db")
        ctx.deleteDatabase("kk.db")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            for ((name, sql) in schema) {
                // Cuts the customer columns out of the outbox CREATE text, which gives the version
                // 16 shape.
                db.execSQL(if (name == "outbox") sql.replace(", `customerName` TEXT NOT NULL, `customerPhone` TEXT NOT NULL", "") else sql)
            }
            db.execSQL("INSERT INTO outbox (uuid, storeId, userId, cashier, invoiceNo, createdAtMs, createdAt, method, subtotal, couponId, couponCode, couponDiscount, uniqueCode, total, paid, change, status, retry) VALUES ('t1', 1, 1, 'Sari', 'INV-1', 0, '', 'cash', 18000, 0, '', 0, 0, 18000, 20000, 2000, 'PENDING', 0)")
            // Marking the file as version 16 makes the next open run the 16 -> 17 migration.
            db.version = 16
        }

        Graph.init(ctx)
        val row = Graph.db.outbox().get("t1")!!
        assertEquals(2000.0, row.change, 0.0)
        // The migration gave the added column an empty string for the existing row.
        assertEquals("", row.customerName)
    }
}
