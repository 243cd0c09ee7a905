package com.pelleria.app.domain

/**
 * Perbandingan lokal↔server untuk tabrakan satu-kas antar perangkat.
 * Murni (tanpa Room/Retrofit) agar mudah diuji.
 */
object KasSync {
    /**
     * @param localUuid uuid kas-buka lokal, null bila lokal tak punya kas buka.
     * @param serverOpenUuid uuid kas yang terbuka di server, null bila tidak ada.
     * @param requestedStatus status yang diminta ("open"/"closed").
     */
    fun decide(localUuid: String?, serverOpenUuid: String?, requestedStatus: String?): KasAction = when {
        // With no local open kas, requestedStatus is ignored. The result is either adopting the
        // server session or doing nothing.
        localUuid == null ->
            if (serverOpenUuid != null) KasAction.Adopt else KasAction.Nothing
        // Penutupan diminta: tutup lokal; adopsi bila server punya sesi buka lain.
        requestedStatus == "closed" ->
            KasAction.CloseFromServer(thenAdopt = serverOpenUuid != null && serverOpenUuid != localUuid)
        // Reached only when no closure was requested. If both sides have the same uuid, this falls
        // through to Nothing.
        serverOpenUuid != null && serverOpenUuid != localUuid -> KasAction.MergeIntoServer
        else -> KasAction.Nothing
    }
}
