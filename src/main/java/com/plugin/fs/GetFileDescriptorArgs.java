/*
 * Holds the uri and mode arguments for the file descriptor command. Each getter throws if its
 * field was never set, and each setter throws NullPointerException on null, so a value a getter
 * returns is never null.
 */
package com.plugin.fs;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class GetFileDescriptorArgs {
    public String mode;
    public String uri;

    public final String getMode() {
        String str = this.mode;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mode");
        throw null;
    }

    public final String getUri() {
        String str = this.uri;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("uri");
        throw null;
    }

    public final void setMode(String str) {
        str.getClass();
        this.mode = str;
    }

    public final void setUri(String str) {
        str.getClass();
        this.uri = str;
    }
}
