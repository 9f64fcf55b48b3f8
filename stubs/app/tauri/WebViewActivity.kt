// Stand-in for the plug-in host's web-view activity: it loads the plug-ins, hands them the web
// view, new intents and activity results, and runs each call that the web view makes.
package app.tauri

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

import androidx.activity.result.ActivityResult

import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import java.lang.reflect.InvocationTargetException

open class WebViewActivity(private val pluginClasses: Map<String, Class<out Plugin>>) : Activity() {

    private val plugins = LinkedHashMap<String, Plugin>()
    private val waiting = HashMap<Int, Triple<Plugin, Invoke, String>>()
    private var lastRequestCode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        for ((name, cls) in pluginClasses) {
            plugins[name] = cls.getConstructor(Activity::class.java).newInstance(this)
        }
        plugins.values.forEach { it.load(webView) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        plugins.values.forEach { it.onNewIntent(intent) }
    }

    /** A call from the web view: [answer] gets a rejection, or null and the resolved data. */
    fun call(plugin: String, command: String, args: String, answer: (String?, JSObject?) -> Unit) {
        val invoke = Invoke(JSObject(args), answer)
        val target = plugins[plugin] ?: return invoke.reject("no plugin $plugin")
        val method = target.javaClass.methods.find { it.name == command && it.isAnnotationPresent(Command::class.java) }
            ?: return invoke.reject("no command $plugin|$command")
        try {
            method.invoke(target, invoke)
        } catch (e: InvocationTargetException) {
            invoke.reject(e.targetException.toString())
        }
    }

    fun startForResult(plugin: Plugin, invoke: Invoke, intent: Intent, callbackName: String) {
        val requestCode = ++lastRequestCode
        waiting[requestCode] = Triple(plugin, invoke, callbackName)
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val (plugin, invoke, callbackName) = waiting.remove(requestCode) ?: return
        // The callback is looked up by name alone, without checking for @ActivityCallback, unlike
        // Tauri, which only calls methods that carry that annotation.
        plugin.javaClass.getMethod(callbackName, Invoke::class.java, ActivityResult::class.java)
            .invoke(plugin, invoke, ActivityResult(resultCode, data))
    }
}
