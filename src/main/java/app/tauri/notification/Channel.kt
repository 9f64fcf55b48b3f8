/*
 * Holds a notification channel's settings as the host decodes them from the web view's JSON call.
 * Importance and Visibility carry the platform's numbers in the field marked with JsonValue, so
 * the numbers sent by the web view, such as 4 or -1, match entries like High or Secret.
 */
package app.tauri.notification

import app.tauri.annotation.InvokeArg

import com.fasterxml.jackson.annotation.JsonValue

/** A notification channel as the web view describes it; any field may be missing. */
@InvokeArg
class Channel {
    var id: String? = null
    var name: String? = null
    var description: String? = null
    /**
     * Left null when the call omits it. A channel created without it ends up at importance 3 and
     * visibility 0.
     */
    var importance: Importance? = null
    var visibility: Visibility? = null
    var vibration: Boolean? = null
    var lights: Boolean? = null
    var lightsColor: String? = null
    var sound: String? = null
}

/** The platform's importance numbers, which the web view sends as they are. */
enum class Importance(@field:JsonValue @JvmField val value: Int) {
    None(0), Min(1), Low(2), Default(3), High(4), Max(5)
}

/** The platform's lock-screen visibility numbers. */
enum class Visibility(@field:JsonValue @JvmField val value: Int) {
    Secret(-1), Private(0), Public(1)
}
