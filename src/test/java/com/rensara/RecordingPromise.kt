package com.rensara

import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap

/** A promise as JavaScript holds it: it keeps what it settles with, a rejection's code. */
class RecordingPromise : PromiseImpl(null, null) {
    var value: Any? = "unsettled"

    override fun resolve(value: Any?) {
        this.value = value
    }

    // PromiseImpl builds a native map for JavaScript here, which the JVM can't.
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        value = code
    }
}
