// Stand-in for the plug-in host's annotations: a plug-in class, its commands, its activity-result
// callbacks and its argument classes. The host finds them by reflection, so they stay at run time.
package app.tauri.annotation

/**
 * Takes no permissions list, unlike Tauri's TauriPlugin annotation.
 */
@Retention(AnnotationRetention.RUNTIME) annotation class TauriPlugin

@Retention(AnnotationRetention.RUNTIME) annotation class Command

@Retention(AnnotationRetention.RUNTIME) annotation class ActivityCallback

@Retention(AnnotationRetention.RUNTIME) annotation class InvokeArg
