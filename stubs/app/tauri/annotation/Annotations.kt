// Stand-in for the app runtime's annotations, which mark a plug-in and the methods it calls.
package app.tauri.annotation

@Retention(AnnotationRetention.RUNTIME) annotation class TauriPlugin

@Retention(AnnotationRetention.RUNTIME) annotation class Command

@Retention(AnnotationRetention.RUNTIME) annotation class ActivityCallback
