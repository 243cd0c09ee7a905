/*
 * Declares the Room database over the listed entity tables and exposes one abstract accessor per
 * DAO, which Room implements. Callers reach every table only through these eight DAOs.
 */
package com.pelleria.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room checks this version against the database already on the device, so any change to these
 * entities needs a higher number.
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
        OutboxItemEntity::class,
        PoEntity::class,
        PoItemEntity::class,
        PoOpEntity::class,
        OoEntity::class,
        OoItemEntity::class,
        OoOpEntity::class,
        ReturEntity::class,
        ReturItemEntity::class,
        OpnameEntity::class,
        OpnameItemEntity::class,
        KasSessionEntity::class,
        KasEntryEntity::class,
        CustomerEntity::class
    ],
    version = 17
)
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
