/*
 * Persists the login session, feature gates, printer choice, sync times, change hashes and an
 * extension snapshot in shared preferences, with the token kept in a separately opened encrypted
 * store. Two MutableStateFlows are filled from disk at construction, and each setter that
 * publishes writes preferences first and then updates its flow, so observers only see values
 * already saved. load() rebuilds the whole session from both stores and runs at startup, after
 * saveLogin and after clearSession. Field order matters: secure must be opened before _state is
 * initialized, because load() reads the token from it.
 */
package com.pelleria.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.pelleria.app.data.remote.Features
import com.pelleria.app.data.remote.Jsons
import com.pelleria.app.data.remote.KasExtSnapshot
import com.pelleria.app.data.remote.LoginData
import com.pelleria.app.data.remote.StoreSettings
import com.pelleria.app.data.remote.TokenProvider
import com.pelleria.app.data.remote.UserInfo
import com.pelleria.app.domain.Fmt
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Persistence: reads are served from an in-memory StateFlow. Token stored in
 * encrypted storage; everything else plain.
 */
class SessionStore(private val ctx: Context) : TokenProvider {
    private val prefs = ctx.getSharedPreferences("kk_prefs", Context.MODE_PRIVATE)

    private val secure: SharedPreferences = openSecure()

    init {
        // drop the catalog hash once when the stored catalog schema is older
        if (prefs.getInt("catalog_schema", 0) < CATALOG_SCHEMA) {
            // Only the hash is removed, so catalogHash() returns null until setCatalog stores a
            // new one. Writing the schema in the same edit makes this run once per CATALOG_SCHEMA
            // bump.
            prefs.edit { remove("catalog_hash"); putInt("catalog_schema", CATALOG_SCHEMA) }
        }
    }

    private fun openSecure(): SharedPreferences {
        fun create(): SharedPreferences = EncryptedSharedPreferences.create(
            ctx, "kk_secure",
            MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        // Any exception from the first open deletes the encrypted file, which loses the stored
        // token, and retries once.
        return try { create() } catch (_: Exception) {
            // Encrypted store unreadable: drop it and try again so the app still opens.
            ctx.deleteSharedPreferences("kk_secure")
            // If the retry also fails, the token lives in an ordinary, unencrypted preferences
            // file for this process.
            try { create() } catch (_: Exception) {
                // still failing: fall back to a plain store
                ctx.getSharedPreferences("kk_secure_fallback", Context.MODE_PRIVATE)
            }
        }
    }

    /**
     * Declared after secure on purpose, since field initializers run in order and load() needs
     * secure already set.
     */
    private val _state = MutableStateFlow(load())
    val state = _state.asStateFlow()

    /** Extension snapshot, persisted across launches. */
    private val _kasExt = MutableStateFlow(loadKasExt())
    val kasExt: StateFlow<KasExtSnapshot?> = _kasExt.asStateFlow()

    private fun loadKasExt(): KasExtSnapshot? {
        val raw = prefs.getString("kas_ext", null) ?: return null
        // Both a missing key and undecodable JSON give null, so a corrupt snapshot reads as absent
        // instead of failing construction.
        return try { Jsons.json.decodeFromString(KasExtSnapshot.serializer(), raw) } catch (_: Exception) { null }
    }

    fun setKasExt(s: KasExtSnapshot?) {
        prefs.edit {
            // Passing null removes the key, so the next launch also starts with no snapshot.
            if (s == null) remove("kas_ext") else putString("kas_ext", Jsons.json.encodeToString(KasExtSnapshot.serializer(), s))
        }
        _kasExt.value = s
    }

    private companion object {
        // Bumping invalidates the persisted catalog hash.
        const val CATALOG_SCHEMA = 2
    }

    /**
     * An empty stored string counts as no token, the same rule load() uses for needsLogin.
     */
    override fun token(): String? = secure.getString("token", null)?.takeIf { it.isNotEmpty() }

    /** Stable per-install UUID. */
    fun deviceId(): String = prefs.getString("device_id", null) ?: run {
        // Only the first call generates an id. Later calls return the stored value, so it stays
        // fixed until app data is cleared.
        val id = java.util.UUID.randomUUID().toString()
        prefs.edit { putString("device_id", id) }
        id
    }

    /** Grid (true) vs list (false) product layout. */
    fun viewGrid(): Boolean = prefs.getBoolean("view_grid", false)
    fun setViewGrid(grid: Boolean) = prefs.edit { putBoolean("view_grid", grid) }

    /** Last-seen PO hash. */
    fun poHash(): String? = prefs.getString("po_hash", null)?.takeIf { it.isNotEmpty() }
    /** Last-seen online-orders hash. */
    fun ooHash(): String? = prefs.getString("oo_hash", null)?.takeIf { it.isNotEmpty() }
    /**
     * Null and empty both remove the key, so the matching getter returns null either way.
     */
    fun setOoHash(h: String?) = prefs.edit { if (h.isNullOrEmpty()) remove("oo_hash") else putString("oo_hash", h) }
    fun setPoHash(h: String?) = prefs.edit { if (h.isNullOrEmpty()) remove("po_hash") else putString("po_hash", h) }

    fun catalogHash(): String? = prefs.getString("catalog_hash", null)?.takeIf { it.isNotEmpty() }

    /** saveLogin: returns true if the store changed vs. the stored one;
     *  in that case the catalog and badge hashes are reset. */
    fun saveLogin(d: LoginData): Boolean {
        val prev = prefs.getLong("store_id", 0L)
        // A stored id of 0 means no earlier login, so a first login never counts as a change. For
        // example, prev 0 gives false, prev 5 with a new id of 7 gives true, and prev 7 with 7
        // gives false.
        val changed = prev != 0L && prev != d.store.storeId
        // The token goes to the encrypted store in its own edit, apart from the plain fields
        // below.
        secure.edit { putString("token", d.token) }
        prefs.edit {
            putString("store_json", Jsons.json.encodeToString(StoreSettings.serializer(), d.store))
            putString("user_json", Jsons.json.encodeToString(UserInfo.serializer(), d.user))
            putLong("store_id", d.store.storeId)
            putBoolean("auth_expired", false)
            putBoolean("can_retur", d.features.retur)
            putBoolean("can_opname", d.features.opname)
            putBoolean("can_po", d.features.po)
            putBoolean("can_oo", d.features.onlineOrders)
            // On a store switch, data tied to the old store is invalidated: the catalog hash is
            // dropped, its timestamp is zeroed, and both badge hashes are removed.
            if (changed) { remove("catalog_hash"); putLong("catalog_at", 0L); remove("po_hash"); remove("oo_hash") }
        }
        // The state is rebuilt from disk so that it reflects every key written above in one
        // emission.
        _state.value = load()
        return changed
    }

    private fun load(): SessionState {
        val token = secure.getString("token", null)
        // Both null and empty mean no usable token.
        val needsLogin = token.isNullOrEmpty()
        val store = prefs.getString("store_json", null)?.let {
            try { Jsons.json.decodeFromString(StoreSettings.serializer(), it) } catch (_: Exception) { null }
        }
        val user = prefs.getString("user_json", null)?.let {
            try { Jsons.json.decodeFromString(UserInfo.serializer(), it) } catch (_: Exception) { null }
        }
        // loggedIn needs a token plus store and user JSON that both decode. A decode failure alone
        // therefore logs the user out.
        return SessionState(
            loggedIn = !needsLogin && store != null && user != null,
            user = user,
            store = store,
            storeId = prefs.getLong("store_id", 0L),
            authExpired = prefs.getBoolean("auth_expired", false),
            catalogAtMs = prefs.getLong("catalog_at", 0L),
            lastSyncMs = prefs.getLong("last_sync", 0L),
            printerAddress = prefs.getString("printer_addr", "") ?: "",
            printerName = prefs.getString("printer_name", "") ?: "",
            printerKeep = prefs.getBoolean("printer_keep", true),
            canRetur = prefs.getBoolean("can_retur", false),
            canOpname = prefs.getBoolean("can_opname", false),
            canPo = prefs.getBoolean("can_po", false),
            canOo = prefs.getBoolean("can_oo", false),
            appLogoUrl = prefs.getString("app_logo_url", "") ?: "",
        )
    }

    fun clearSession() {
        // Only the token is removed, so store, user, printer and feature values stay on disk and
        // remain in the published state.
        secure.edit { remove("token") }
        prefs.edit { putBoolean("auth_expired", false) }
        _state.value = load().copy(loggedIn = false)
    }

    fun setAppLogo(url: String) {
        // An unchanged URL returns early, with no write and no new emission.
        if (_state.value.appLogoUrl == url) return
        prefs.edit { putString("app_logo_url", url) }
        _state.update { it.copy(appLogoUrl = url) }
    }

    /** Per-feature gates; persisted and published only when they change. */
    fun setFeatures(f: Features) {
        val s = _state.value
        // All four gates must match to skip. Any single difference rewrites and republishes all
        // four together.
        if (s.canRetur == f.retur && s.canOpname == f.opname && s.canPo == f.po && s.canOo == f.onlineOrders) return
        prefs.edit { putBoolean("can_retur", f.retur); putBoolean("can_opname", f.opname); putBoolean("can_po", f.po); putBoolean("can_oo", f.onlineOrders) }
        _state.update { it.copy(canRetur = f.retur, canOpname = f.opname, canPo = f.po, canOo = f.onlineOrders) }
    }

    fun setAuthExpired(v: Boolean) {
        prefs.edit { putBoolean("auth_expired", v) }
        _state.update { it.copy(authExpired = v) }
    }

    fun updateStore(s: StoreSettings) {
        prefs.edit { putString("store_json", Jsons.json.encodeToString(StoreSettings.serializer(), s)) }
        _state.update { it.copy(store = s) }
    }

    fun setCatalog(hash: String, nowMs: Long) {
        prefs.edit { putString("catalog_hash", hash); putLong("catalog_at", nowMs) }
        // The hash is persisted but not published, because SessionState carries only the
        // timestamp.
        _state.update { it.copy(catalogAtMs = nowMs) }
    }

    fun touchCatalog(nowMs: Long) {
        // Moves only the timestamp and keeps the stored hash, unlike setCatalog.
        prefs.edit { putLong("catalog_at", nowMs) }
        _state.update { it.copy(catalogAtMs = nowMs) }
    }

    fun setLastSync(nowMs: Long) {
        prefs.edit { putLong("last_sync", nowMs) }
        _state.update { it.copy(lastSyncMs = nowMs) }
    }

    fun setPrinterKeep(keep: Boolean) {
        prefs.edit { putBoolean("printer_keep", keep) }
        _state.update { it.copy(printerKeep = keep) }
    }

    fun setPrinter(address: String, name: String) {
        prefs.edit { putString("printer_addr", address); putString("printer_name", name) }
        _state.update { it.copy(printerAddress = address, printerName = name) }
    }

    /** Bumps the per-day sequence and returns a fresh invoice number. The
     *  device-id suffix keeps numbers from different devices apart. */
    @Synchronized
    fun nextInvoiceNo(nowMs: Long): String {
        // The day key is computed in the Fmt.WIB time zone as yyMMdd, so the sequence rolls over
        // at that zone's midnight rather than the device's.
        val fmt = java.text.SimpleDateFormat("yyMMdd", java.util.Locale.US).apply { timeZone = Fmt.WIB }
        val day = fmt.format(java.util.Date(nowMs))
        val sameDay = prefs.getString("inv_day", "") == day
        // On a new day string the counter restarts, so the first invoice of a day gets seq 1. On
        // the same day, a stored 6 becomes 7.
        val seq = (if (sameDay) prefs.getInt("inv_seq", 0) else 0) + 1
        prefs.edit { putString("inv_day", day); putInt("inv_seq", seq) }
        // Dashes are filtered out and the first four characters are uppercased. A UUID starting
        // "3f9ac2d1-" gives "3F9A".
        val did = deviceId().filter { it.isLetterOrDigit() }.take(4).uppercase(Locale.US)
        // padStart only widens, so 7 becomes "0007" and 12345 stays five digits. A result looks
        // like OFF-<day>-3F9A-0007.
        return "OFF-$day-$did-${seq.toString().padStart(4, '0')}"
    }
}
