/*
 * Room DAO for the catalog tables: categories, products, variants, bundle groups, bundle pool and
 * coupons. Reads are Flows that Room re-emits when their table changes, while writes are suspend
 * calls. The per-table clear and insert methods back replaceAll, which empties all six tables and
 * reinserts a full snapshot in one transaction, so the catalog swaps in a single commit. Stock can
 * be set outright or moved by a relative delta per product or variant.
 */
package com.pelleria.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class CatalogDao {
    // ── Categories ──
    @Query("SELECT * FROM categories WHERE active = 1 ORDER BY sortIndex, name")
    abstract fun categories(): Flow<List<CategoryEntity>>

    /**
     * REPLACE deletes any existing row with the same primary key before inserting, so re-sending a
     * category updates it rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertCategories(list: List<CategoryEntity>)

    @Query("DELETE FROM categories")
    abstract suspend fun clearCategories()

    // ── Products ──
    @Query("SELECT * FROM products ORDER BY name")
    abstract fun products(): Flow<List<ProductEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertProducts(list: List<ProductEntity>)

    @Query("DELETE FROM products")
    abstract suspend fun clearProducts()

    // ── Variants ──
    @Query("SELECT * FROM variants")
    abstract fun variants(): Flow<List<VariantEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertVariants(list: List<VariantEntity>)

    @Query("DELETE FROM variants")
    abstract suspend fun clearVariants()

    /**
     * Overwrites stock with an absolute value. An unknown pid matches no row and changes nothing.
     */
    @Query("UPDATE products SET stock = :v WHERE id = :pid")
    abstract suspend fun setProductStock(pid: Long, v: Double)

    @Query("UPDATE variants SET stock = :v WHERE id = :vid")
    abstract suspend fun setVariantStock(vid: Long, v: Double)

    // Operasi delta (relatif) terhadap stok, per item.
    @Query("UPDATE products SET stock = stock + :q WHERE id = :pid")
    abstract suspend fun incProduct(pid: Long, q: Double)

    /**
     * The subtraction runs inside one SQL statement, so there is no separate read-then-write. The
     * result can go negative: stock 2 with q 3 stores -1.
     */
    @Query("UPDATE products SET stock = stock - :q WHERE id = :pid")
    abstract suspend fun decProduct(pid: Long, q: Double)

    @Query("UPDATE variants SET stock = stock + :q WHERE id = :vid")
    abstract suspend fun incVariant(vid: Long, q: Double)

    @Query("UPDATE variants SET stock = stock - :q WHERE id = :vid")
    abstract suspend fun decVariant(vid: Long, q: Double)

    /**
     * Returns null when no product has this id.
     */
    @Query("SELECT * FROM products WHERE id = :id LIMIT 1")
    abstract suspend fun getById(id: Long): ProductEntity?

    /** Cari produk berdasarkan nama, tanpa membedakan huruf besar/kecil. */
    @Query("SELECT * FROM products WHERE name = :name COLLATE NOCASE LIMIT 1")
    abstract suspend fun getByNameCi(name: String): ProductEntity?

    // ── Bundle groups ──
    @Query("SELECT * FROM bundle_groups ORDER BY sortIndex")
    abstract fun groups(): Flow<List<BundleGroupEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertGroups(list: List<BundleGroupEntity>)

    @Query("DELETE FROM bundle_groups")
    abstract suspend fun clearGroups()

    // ── Bundle group pools ──
    @Query("SELECT * FROM bundle_group_pool")
    abstract fun pool(): Flow<List<BundlePoolEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertPool(list: List<BundlePoolEntity>)

    @Query("DELETE FROM bundle_group_pool")
    abstract suspend fun clearPool()

    // ── Kupon ──
    @Query("SELECT * FROM coupons ORDER BY id")
    abstract fun coupons(): Flow<List<CouponEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertCoupons(list: List<CouponEntity>)

    @Query("DELETE FROM coupons")
    abstract suspend fun clearCoupons()

    /** Tambah hitungan pemakaian kupon [code] sebanyak [n]. */
    @Query("UPDATE coupons SET usedCount = usedCount + :n WHERE code = :code")
    abstract suspend fun addUsage(code: String, n: Int)

    /**
     * The six deletes run in one transaction, so a failure part-way rolls them all back.
     */
    @Transaction
    open suspend fun clearAll() {
        clearCategories(); clearProducts(); clearVariants()
        clearGroups(); clearPool(); clearCoupons()
    }

    @Transaction
    open suspend fun replaceAll(
        categories: List<CategoryEntity>,
        products: List<ProductEntity>,
        variants: List<VariantEntity>,
        groups: List<BundleGroupEntity>,
        pool: List<BundlePoolEntity>,
        coupons: List<CouponEntity>
    ) {
        // Emptying the tables first makes rows absent from the new lists disappear. REPLACE alone
        // would only overwrite rows with matching keys.
        clearAll()
        insertCategories(categories)
        insertProducts(products)
        insertVariants(variants)
        insertGroups(groups)
        insertPool(pool)
        // An empty list leaves its table cleared with nothing inserted.
        insertCoupons(coupons)
    }
}
