package com.pelleria.app.ui.screens

import androidx.compose.runtime.Composable
import com.pelleria.app.data.local.CouponEntity
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.CouponResult
import com.pelleria.app.domain.PoLine
import com.pelleria.app.ui.MainViewModel

/**
 * Holds every argument of the new-PO flow content so the body can be run again later with the same
 * values.
 */
class PoNewFlowContentLambda(
    private val model: MainViewModel,
    private val list: List<PoLine>,
    private val firstText: String,
    private val onFirstText: (String) -> Unit,
    private val secondText: String,
    private val onSecondText: (String) -> Unit,
    private val thirdText: String,
    private val onThirdText: (String) -> Unit,
    private val fourthText: String,
    private val onFourthText: (String) -> Unit,
    private val fifthText: String,
    private val onFifthText: (String) -> Unit,
    private val sixthText: String,
    private val catalog: Catalog,
    private val pair: Pair<CouponEntity, CouponResult>?,
    private val amount: Double,
    private val seventhText: String,
    private val onSeventhText: (String) -> Unit,
    private val onFirstAction: () -> Unit,
    private val onSecondAction: () -> Unit,
    private val onThirdAction: () -> Unit,
    private val onFourthAction: () -> Unit,
) {

    @Composable
    fun invoke() {
        // Passes the captured arguments on in their declared order.
        poNewFlowContentBody(
            model, list, firstText, onFirstText, secondText, onSecondText, thirdText, onThirdText,
            fourthText, onFourthText, fifthText, onFifthText, sixthText, catalog, pair, amount,
            seventhText, onSeventhText, onFirstAction, onSecondAction, onThirdAction, onFourthAction,
        )
    }
}
