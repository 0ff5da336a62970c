package api

/** The server's envelope: code 200 is success, any other code a failure told by msg. */
data class ApiResult<T>(val code: Int, val msg: String?, val data: T?) {
    /**
     * Only the code decides success; data can still be null on success.
     */
    fun isSuccess() = code == SUCCESS

    companion object {
        const val SUCCESS = 200
    }
}
