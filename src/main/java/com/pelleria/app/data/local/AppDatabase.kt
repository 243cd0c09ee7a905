package com.pelleria.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Changing this entity list or any entity's columns needs a higher version and a migration,
 * because Room refuses to open an existing file whose schema differs.
 */
@Database(
    entities = [
        CategoryEntity::class,
        ProductEntity::class,
        VariantEntity::class,
        BundleGroupEntity::class,
        BundlePoolEntity::class,
        CouponEntity::class,
        OutboxEntity::class,
        PoEntity::class,
        PoItemEntity::class,
        TransferOutEntity::class,
        TransferOutItemEntity::class,
        TransferInEntity::class,
        TransferInItemEntity::class,
        TrackingEntity::class,
        OpnameEntity::class,
        OpnameItemEntity::class,
        KasEntity::class,
        KasItemEntity::class,
        CustomerEntity::class
    ],
    version = 2
)
/**
 * Room generates the implementation.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun catalog(): CatalogDao
    abstract fun po(): PoDao
    abstract fun oo(): OoDao
    abstract fun retur(): ReturDao
    abstract fun opname(): OpnameDao
    abstract fun kas(): KasDao
    abstract fun customers(): CustomerDao
    abstract fun outbox(): OutboxDao
}
