package account

import com.dalvik.base.bean.user.UserPage

/** The signed-in rider; set once the account is read after sign-in. */
object UserHelper {
    /**
     * Null until the account is read after sign-in, so every reader must handle null.
     */
    var user: UserPage? = null
}
