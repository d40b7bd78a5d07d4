package com.fenneria.ui.screens.chat

/** Default content type for list items: none. */
class NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null

    companion object {
        /**
         * One shared instance is enough because the function holds no state.
         */
        @JvmField
        val INSTANCE = NullContentType()
    }
}
