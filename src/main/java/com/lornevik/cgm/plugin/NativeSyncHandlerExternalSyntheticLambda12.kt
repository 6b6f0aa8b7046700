package com.lornevik.cgm.plugin

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

// Captures the values for a NativeSyncHandler callback that receives a Boolean result.
class NativeSyncHandlerExternalSyntheticLambda12(
    val firstText: String,
    val firstCounter: AtomicInteger,
    val firstList: CopyOnWriteArrayList<String>,
    val secondText: String,
    val secondCounter: AtomicInteger,
    val flag: Boolean,
    val thirdText: String,
    val secondList: CopyOnWriteArrayList<String>
) : Function1<Boolean, Any?> {

    /**
     * Forwards every captured value in constructor order, with the Boolean result appended last,
     * to NativeSyncHandler.invokeLambda12.
     */
    override fun invoke(result: Boolean): Any? {
        return NativeSyncHandler.invokeLambda12(
            firstText,
            firstCounter,
            firstList,
            secondText,
            secondCounter,
            flag,
            thirdText,
            secondList,
            result
        )
    }
}
