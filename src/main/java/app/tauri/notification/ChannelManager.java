/*
 * Builds an Android notification channel from the arguments of an invoke call and registers it
 * with the system notification manager. Both public fields must be set before a call. The activity
 * supplies the package name for the sound URI, and the manager receives the finished channel.
 * Arguments left unset fall back to default importance, private lockscreen visibility, and
 * vibration and lights off.
 */
package app.tauri.notification;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import app.tauri.Logger;
import app.tauri.plugin.Invoke;

public final class ChannelManager {
    public Activity activity;
    public NotificationManager notificationManager;

    public final void createChannel(Invoke invoke) {
        // Notification channels exist only from Android 8.0 (API 26), so older versions reject the
        // call before any arguments are parsed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            invoke.reject("channel not available");
            return;
        }
        Channel channel = invoke.parseArgs(Channel.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Importance importance = channel.getImportance();
            NotificationChannel notificationChannel = new NotificationChannel(channel.getId(), channel.getName(), (importance != null ? importance : Importance.Default).value);
            notificationChannel.setDescription(channel.getDescription());
            Visibility visibility = channel.getVisibility();
            notificationChannel.setLockscreenVisibility((visibility != null ? visibility : Visibility.Private).value);
            Boolean vibration = channel.getVibration();
            notificationChannel.enableVibration(vibration != null ? vibration.booleanValue() : false);
            Boolean lights = channel.getLights();
            notificationChannel.enableLights(lights != null ? lights.booleanValue() : false);
            String lightsColor = channel.getLightsColor();
            // A missing color or sound becomes an empty string, which skips that step entirely.
            if (lightsColor == null) {
                lightsColor = "";
            }
            if (lightsColor.length() > 0) {
                try {
                    // If Color.parseColor cannot read the string, the error is only logged and the
                    // channel is still created, without a light color.
                    notificationChannel.setLightColor(Color.parseColor(lightsColor));
                } catch (IllegalArgumentException e) {
                    Logger.Companion.error("NotificationChannel");
                }
            }
            String sound = channel.getSound();
            if (sound == null) {
                sound = "";
            }
            if (sound.length() > 0) {
                // Raw resources are referenced without their file extension
                String soundName = sound.contains(".") ? sound.substring(0, sound.lastIndexOf('.')) : sound;
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                Uri uri = Uri.parse("android.resource://" + this.activity.getPackageName() + "/raw/" + soundName);
                notificationChannel.setSound(uri, audioAttributes);
            }
            NotificationManager notificationManager = this.notificationManager;
            // With no manager set, nothing is registered, but the invoke still resolves as a
            // success.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        invoke.resolve();
    }
}
