package com.plugin.fs;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import kotlin.io.CloseableKt;

@TauriPlugin
public final class FsPlugin extends Plugin {
    public final Activity activity;

    public FsPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command
    public final void getFileDescriptor(Invoke invoke) throws IOException, IllegalAccessException,
            InvocationTargetException {
        invoke.getClass();
        GetFileDescriptorArgs getFileDescriptorArgs = invoke.parseArgs(GetFileDescriptorArgs.class);
        JSObject jsObject = new JSObject();
        String uri = getFileDescriptorArgs.getUri();
        Context context = this.activity;
        if (uri.startsWith("asset://localhost/")) {
            String assetPath = getFileDescriptorArgs.getUri().substring(18);
            File file = new File(context.getCacheDir(), "_assets");
            File file2 = new File(file, assetPath);
            String canonicalPath = file2.getCanonicalPath();
            canonicalPath.getClass();
            // The resolved path must lie inside the _assets folder. A path such as "../x" resolves
            // outside it, and the call is rejected before anything is written.
            if (!canonicalPath.startsWith(file.getCanonicalPath() + File.separator)) {
                invoke.reject("invalid asset path: " + assetPath);
                return;
            }
            File parentFile = file2.getParentFile();
            if (parentFile != null) {
                // Creates the missing folders for a nested asset path so that the output stream
                // can be opened.
                parentFile.mkdirs();
            }
            InputStream inputStream = context.getAssets().open(assetPath, AssetManager.ACCESS_BUFFER);
            inputStream.getClass();
            // Copy the asset into the cache so that a real file descriptor can be opened
            try {
                // Passing false truncates any earlier copy, so each call rewrites the cached file
                // from the asset.
                FileOutputStream fileOutputStream = new FileOutputStream(file2, false);
                try {
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int i = inputStream.read(buffer);
                        if (i <= 0) {
                            break;
                        } else {
                            fileOutputStream.write(buffer, 0, i);
                        }
                    }
                } catch (Throwable th) {
                    // On failure the stream is closed with the original error kept as the primary
                    // one, and that error is then rethrown.
                    CloseableKt.closeFinally(fileOutputStream, th);
                    throw th;
                }
                fileOutputStream.close();
            } catch (Throwable th2) {
                CloseableKt.closeFinally(inputStream, th2);
                throw th2;
            }
            inputStream.close();
            // parseMode turns a mode string such as "r" or "rw" into open flags. It throws on a
            // mode it does not know.
            jsObject.put("fd", ParcelFileDescriptor.open(file2, ParcelFileDescriptor.parseMode(getFileDescriptorArgs.getMode())).detachFd());
            invoke.resolve(jsObject);
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        Uri uriParse = Uri.parse(getFileDescriptorArgs.getUri());
        String mode = getFileDescriptorArgs.getMode();
        AssetFileDescriptor assetFileDescriptor = contentResolver.openAssetFileDescriptor(uriParse, mode);
        ParcelFileDescriptor parcelFileDescriptor;
        // When the resolver gives no descriptor, "fd" is set to null and the call still resolves.
        jsObject.put("fd", (assetFileDescriptor == null || (parcelFileDescriptor = assetFileDescriptor.getParcelFileDescriptor()) == null) ? null : Integer.valueOf(parcelFileDescriptor.detachFd()));
        invoke.resolve(jsObject);
    }
}
