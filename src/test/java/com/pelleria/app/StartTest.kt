package com.pelleria.app

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun opensOnLoginThenLogsInAndDownloadsTheCatalog() {
        waitText("Masuk ke Kasir")
        login()
        waitText("Toko tertutup", timeoutMs = 30_000)
    }
}
