package com.obnerex.community.app

/**
 * A lazy value whose initializer a test can replace, as long as nothing has read the value yet.
 */
class Testable<T>(private var initializer: () -> T) : Lazy<T> {

    private val lazyValue = lazy { initializer() }

    override val value: T get() = lazyValue.value

    override fun isInitialized(): Boolean = lazyValue.isInitialized()

    /**
     * Throws IllegalStateException once the value has been read.
     */
    fun replace(initializer: () -> T) {
        check(!isInitialized()) { "The value was already read; replace it before first use." }
        this.initializer = initializer
    }
}

fun <T> testable(initializer: () -> T): Testable<T> = Testable(initializer)
