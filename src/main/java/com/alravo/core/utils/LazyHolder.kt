package com.alravo.core.utils

abstract class LazyHolder<T: Any?> {
    @Volatile private var value: T? = null

    val v : T
        get() {
            var value = value
            if (value == null) {
                synchronized(this) {
                    value = this.value
                    if (value == null) {
                        value = createInitializer().invoke()
                        this.value = value
                    }
                }
            }
            return value as T
        }

    abstract fun createInitializer(): () -> T
}
