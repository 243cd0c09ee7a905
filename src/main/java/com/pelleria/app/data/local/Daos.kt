/*
 * Upgrades the Room SQLite schema one version at a time from 1 to 17, each Migration object
 * running raw DDL for a single step. Room runs the object whose start version matches the
 * installed database, then the next, so upgrading from version 3 to 6 runs 3→4, 4→5 and 5→6 in
 * that order. Every step only creates tables or indexes or adds columns, so existing rows survive.
 * Later steps depend on earlier ones: 5→6 alters kas_sessions from 1→2, and 7→8 to 11→12 alter po
 * and po_ops from 6→7.
 */
package com.pelleria.app.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Migrasi 1 -> 2: tambah tabel sesi kas dan entri kas (tanpa mengubah tabel lama).
val MIGRATION_1_2 = object : Migration(1, 2) {
    // The statements run in order, so each index is created after the table it covers.
    override fun migrate(db: SupportSQLiteDatabase) {
        // Column names, SQL types, nullability and the primary key must match the entity exactly,
        // or Room's schema check after migration throws. Columns without NOT NULL map to nullable
        // fields. dirty holds a 0/1 flag: KasDao reads dirty = 1 as unsynced, and markSynced and
        // markRejected set it to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `kas_sessions` (`uuid` TEXT NOT NULL, `storeId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `cashier` TEXT NOT NULL, `openedAtMs` INTEGER NOT NULL, `openingBalance` REAL NOT NULL, `openingNotes` TEXT NOT NULL, `status` TEXT NOT NULL, `closedAtMs` INTEGER, `closingBalance` REAL, `closingNotes` TEXT, `summaryJson` TEXT, `rev` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `serverSessionId` INTEGER, `lastError` TEXT, `syncedAtMs` INTEGER, PRIMARY KEY(`uuid`))")
        // SQLite uses a composite index left to right. KasDao's OPEN and CLOSED lookups filter
        // storeId and status but skip userId, so they can use only the storeId prefix.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_kas_sessions_storeId_userId_status` ON `kas_sessions` (`storeId`, `userId`, `status`)")
        // sessionUuid is plain text with no foreign key, so deleting a session leaves its entries;
        // KasDao clears them separately with deleteEntriesOf, and reparentEntries can move them to
        // another session.
        db.execSQL("CREATE TABLE IF NOT EXISTS `kas_entries` (`uuid` TEXT NOT NULL, `sessionUuid` TEXT NOT NULL, `type` TEXT NOT NULL, `amount` REAL NOT NULL, `category` TEXT NOT NULL, `notes` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`uuid`))")
        // Serves KasDao's per-session reads, reparentEntries and deleteEntriesOf, all of which
        // filter on sessionUuid.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_kas_entries_sessionUuid` ON `kas_entries` (`sessionUuid`)")
    }
}

// Migrasi 2 -> 3: tambah tabel retur (sales return).
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // refUuid and refInvoice are stored as text with no foreign key. status, retry, lastError
        // and the nullable server* and syncedAtMs columns record sync progress.
        db.execSQL("CREATE TABLE IF NOT EXISTS `retur` (`uuid` TEXT NOT NULL, `storeId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `cashier` TEXT NOT NULL, `refUuid` TEXT NOT NULL, `refInvoice` TEXT NOT NULL, `invoiceNo` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `method` TEXT NOT NULL, `total` REAL NOT NULL, `reason` TEXT NOT NULL, `status` TEXT NOT NULL, `retry` INTEGER NOT NULL, `lastError` TEXT, `serverInvoice` TEXT, `serverTrxId` INTEGER, `warnings` TEXT, `syncedAtMs` INTEGER, PRIMARY KEY(`uuid`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_retur_storeId_userId_status` ON `retur` (`storeId`, `userId`, `status`)")
        // Lets lookups of returns by refUuid avoid a full table scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_retur_refUuid` ON `retur` (`refUuid`)")
        // Items get an AUTOINCREMENT row id and join to their header only through returUuid.
        // variantId is nullable for items without a variant, and returnToStock stores a 0/1 flag.
        db.execSQL("CREATE TABLE IF NOT EXISTS `retur_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `returUuid` TEXT NOT NULL, `productId` INTEGER NOT NULL, `variantId` INTEGER, `name` TEXT NOT NULL, `variantName` TEXT NOT NULL, `price` REAL NOT NULL, `qty` INTEGER NOT NULL, `returnToStock` INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_retur_items_returUuid` ON `retur_items` (`returUuid`)")
    }
}

// Migrasi 3 -> 4: produk bawa fullImageUrl (URL gambar, nullable).
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The column has no NOT NULL, so existing product rows read NULL here; SQLite rejects a
        // NOT NULL column added without a default.
        db.execSQL("ALTER TABLE `products` ADD COLUMN `fullImageUrl` TEXT")
    }
}

// Migrasi 4 -> 5: tambah tabel opname (stock opname) beserta item-nya.
// Aditif: tidak menyentuh tabel lama.
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // appliedCount is NOT NULL with no default, which is allowed only because the table is
        // new.
        db.execSQL("CREATE TABLE IF NOT EXISTS `opname` (`uuid` TEXT NOT NULL, `storeId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `cashier` TEXT NOT NULL, `notes` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `status` TEXT NOT NULL, `retry` INTEGER NOT NULL, `lastError` TEXT, `appliedCount` INTEGER NOT NULL, `warnings` TEXT, `syncedAtMs` INTEGER, PRIMARY KEY(`uuid`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_opname_storeId_userId_status` ON `opname` (`storeId`, `userId`, `status`)")
        // expected and counted are NOT NULL, but the four result* columns are nullable, so a
        // counted item can exist before any result is stored for it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `opname_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `opnameUuid` TEXT NOT NULL, `productId` INTEGER NOT NULL, `variantId` INTEGER, `name` TEXT NOT NULL, `variantName` TEXT NOT NULL, `expected` INTEGER NOT NULL, `counted` INTEGER NOT NULL, `countedAtMs` INTEGER NOT NULL, `resultStatus` TEXT, `resultBefore` INTEGER, `resultAfter` INTEGER, `resultDiff` INTEGER)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_opname_items_opnameUuid` ON `opname_items` (`opnameUuid`)")
    }
}

// Migrasi 5 -> 6: sesi kas menyimpan siapa yang menutup (closedBy, nullable).
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing sessions, including closed ones, read NULL for closedBy after this step.
        db.execSQL("ALTER TABLE `kas_sessions` ADD COLUMN `closedBy` TEXT")
    }
}

// Migrasi 6 -> 7: Pre-Order (PO). Tiga tabel baru (po, po_items, po_ops),
// semua aditif (create) — tidak menyentuh tabel lama.
val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // uuid is the local key and serverId stays NULL until one is stored. Money columns are
        // REAL and uniqueCode is an INTEGER kept separately from subtotal and total.
        db.execSQL("CREATE TABLE IF NOT EXISTS `po` (`uuid` TEXT NOT NULL, `storeId` INTEGER NOT NULL, `serverId` INTEGER, `poNo` TEXT NOT NULL, `userId` INTEGER NOT NULL, `cashier` TEXT NOT NULL, `status` TEXT NOT NULL, `customerName` TEXT NOT NULL, `customerPhone` TEXT NOT NULL, `pickupDate` TEXT NOT NULL, `notes` TEXT NOT NULL, `subtotal` REAL NOT NULL, `uniqueCode` INTEGER NOT NULL, `total` REAL NOT NULL, `dpAmount` REAL NOT NULL, `dpPaid` REAL NOT NULL, `remaining` REAL NOT NULL, `paidTotal` REAL NOT NULL, `dpMethod` TEXT NOT NULL, `finalMethod` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`uuid`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_po_storeId_status` ON `po` (`storeId`, `status`)")
        // A separate index on serverId supports finding a local PO from its server id.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_po_serverId` ON `po` (`serverId`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `po_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `poUuid` TEXT NOT NULL, `productId` INTEGER NOT NULL, `variantId` INTEGER, `name` TEXT NOT NULL, `variantName` TEXT NOT NULL, `price` REAL NOT NULL, `qty` INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_po_items_poUuid` ON `po_items` (`poUuid`)")
        // A PO operation points to its PO through poUuid and, optionally, serverPoId. proofPath is
        // nullable, and status, retry and lastError track sync as in the other queue tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `po_ops` (`uuid` TEXT NOT NULL, `storeId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `poUuid` TEXT NOT NULL, `serverPoId` INTEGER, `kind` TEXT NOT NULL, `method` TEXT NOT NULL, `amount` REAL NOT NULL, `paid` REAL NOT NULL, `uniqueCode` INTEGER NOT NULL, `proofPath` TEXT, `createdAtMs` INTEGER NOT NULL, `status` TEXT NOT NULL, `retry` INTEGER NOT NULL, `lastError` TEXT, `serverInvoice` TEXT, `warnings` TEXT, `syncedAtMs` INTEGER, PRIMARY KEY(`uuid`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_po_ops_storeId_userId_status` ON `po_ops` (`storeId`, `userId`, `status`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_po_ops_poUuid` ON `po_ops` (`poUuid`)")
    }
}

// Migrasi 7 -> 8: kolom-kolom PO baru (aditif, tabel+data lama tetap). po: pickedUpAtMs
// (nullable). po_ops: kasAmount (default 0).
val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // pickedUpAtMs is nullable, so every existing PO reads NULL.
        db.execSQL("ALTER TABLE `po` ADD COLUMN `pickedUpAtMs` INTEGER")
        // A NOT NULL column can be added only with a DEFAULT; existing operations read 0 for
        // kasAmount.
        db.execSQL("ALTER TABLE `po_ops` ADD COLUMN `kasAmount` REAL NOT NULL DEFAULT 0")
    }
}

// Migrasi 8 -> 9: kolom po.invoiceNo.
// DEFAULT '' agar baris PO lama tetap terisi invoice kosong.
val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Because of the default, the column stays NOT NULL without needing a NULL case.
        db.execSQL("ALTER TABLE `po` ADD COLUMN `invoiceNo` TEXT NOT NULL DEFAULT ''")
    }
}

// Migrasi 9 -> 10: penanda "stok PO sudah dipotong" (stockDeducted, default 0).
val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // A 0/1 flag, so every existing PO reads 0, meaning not yet deducted.
        db.execSQL("ALTER TABLE `po` ADD COLUMN `stockDeducted` INTEGER NOT NULL DEFAULT 0")
    }
}

// Migrasi 10 -> 11: bukti pengambilan PO (pickupProof, default '').
val MIGRATION_10_11 = object : Migration(10, 11) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing POs read an empty pickupProof rather than NULL.
        db.execSQL("ALTER TABLE `po` ADD COLUMN `pickupProof` TEXT NOT NULL DEFAULT ''")
    }
}

// Migrasi 11 -> 12: diskon + kupon di header PO.
val MIGRATION_11_12 = object : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite's ALTER TABLE adds one column per statement, so three statements are needed; each
        // new NOT NULL column gets a default so existing POs read 0, '' and 0.
        db.execSQL("ALTER TABLE `po` ADD COLUMN `discount` REAL NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `po` ADD COLUMN `couponCode` TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE `po` ADD COLUMN `couponId` INTEGER NOT NULL DEFAULT 0")
    }
}

// Migrasi 12 -> 13: tabel kontak pelanggan (name + phone per store), kunci `key`.
val MIGRATION_12_13 = object : Migration(12, 13) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The primary key is the text key column, not storeId plus phone, so duplicates are
        // decided by whatever key value is written. The storeId index serves per-store listing.
        db.execSQL("CREATE TABLE IF NOT EXISTS `customers` (`key` TEXT NOT NULL, `storeId` INTEGER NOT NULL, `name` TEXT NOT NULL, `phone` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_customers_storeId` ON `customers` (`storeId`)")
    }
}

// Migrasi 13 -> 14: Online Order (OO) — tabel oo (header), oo_items (baris item),
// oo_ops (operasi kasir yang menunggu sync).
val MIGRATION_13_14 = object : Migration(13, 14) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, unlike oo_items, so header rows
        // keep the id they are inserted with.
        db.execSQL("CREATE TABLE IF NOT EXISTS `oo` (`id` INTEGER NOT NULL, `storeId` INTEGER NOT NULL, `orderNo` TEXT NOT NULL, `customerName` TEXT NOT NULL, `customerPhone` TEXT NOT NULL, `customerNote` TEXT NOT NULL, `paymentMethod` TEXT NOT NULL, `subtotal` REAL NOT NULL, `discount` REAL NOT NULL, `total` REAL NOT NULL, `status` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_oo_storeId_status` ON `oo` (`storeId`, `status`)")
        // orderId joins an item to oo.id with no foreign key. Each line keeps both price and its
        // own subtotal.
        db.execSQL("CREATE TABLE IF NOT EXISTS `oo_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `orderId` INTEGER NOT NULL, `productId` INTEGER NOT NULL, `variantId` INTEGER, `name` TEXT NOT NULL, `variantName` TEXT NOT NULL, `qty` INTEGER NOT NULL, `price` REAL NOT NULL, `subtotal` REAL NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_oo_items_orderId` ON `oo_items` (`orderId`)")
        // Operations are keyed by uuid and reference the order only by orderId. target and kind
        // are free text, and kasAmount is NOT NULL with no default, which is allowed because the
        // table is new.
        db.execSQL("CREATE TABLE IF NOT EXISTS `oo_ops` (`uuid` TEXT NOT NULL, `storeId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `orderId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `target` TEXT NOT NULL, `method` TEXT NOT NULL, `paid` REAL NOT NULL, `uniqueCode` INTEGER NOT NULL, `proofPath` TEXT, `kasAmount` REAL NOT NULL, `createdAtMs` INTEGER NOT NULL, `status` TEXT NOT NULL, `retry` INTEGER NOT NULL, `lastError` TEXT, `serverInvoice` TEXT, `syncedAtMs` INTEGER, PRIMARY KEY(`uuid`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_oo_ops_storeId_userId_status` ON `oo_ops` (`storeId`, `userId`, `status`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_oo_ops_orderId` ON `oo_ops` (`orderId`)")
    }
}

// Migrasi 14 -> 15: kolom kupon di oo_ops.
val MIGRATION_14_15 = object : Migration(14, 15) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Same three coupon columns and defaults as in the 15→16 step for po_ops, so existing
        // operations read no coupon and a discount of 0.
        db.execSQL("ALTER TABLE `oo_ops` ADD COLUMN `couponId` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `oo_ops` ADD COLUMN `couponCode` TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE `oo_ops` ADD COLUMN `couponDiscount` REAL NOT NULL DEFAULT 0")
    }
}

// Migrasi 15 -> 16: kolom kupon di po_ops.
val MIGRATION_15_16 = object : Migration(15, 16) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing PO operations read couponId 0, couponCode '' and couponDiscount 0.
        db.execSQL("ALTER TABLE `po_ops` ADD COLUMN `couponId` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `po_ops` ADD COLUMN `couponCode` TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE `po_ops` ADD COLUMN `couponDiscount` REAL NOT NULL DEFAULT 0")
    }
}

// Migrasi 16 -> 17: identitas pelanggan (nama + telepon) di outbox. DEFAULT ''
// agar baris lama tetap terisi.
val MIGRATION_16_17 = object : Migration(16, 17) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // No migration here creates outbox, so this step relies on the table already existing at
        // version 16.
        db.execSQL("ALTER TABLE `outbox` ADD COLUMN `customerName` TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE `outbox` ADD COLUMN `customerPhone` TEXT NOT NULL DEFAULT ''")
    }
}
