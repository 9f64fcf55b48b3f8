// Stand-in for the plug-in host's log: writes to Android's log.
package app.tauri

import android.util.Log

class Logger {
    companion object {
        fun error(message: String) {
            Log.e("Host", message)
        }
    }
}
