/*
 * Carries the share call's arguments: a file name, the file's Base64 data, its MIME type and a
 * title. The host fills them through the setters when it decodes the web view's JSON.
 */
package ir.callerel.device;

import app.tauri.annotation.InvokeArg;

/**
 * Arguments for share. No field is checked, so any of them may be null.
 */
@InvokeArg
public final class ShareArgs {

  /**
   * Checked by the share handler, not here: ".hidden", "a/b.txt" and "" are all rejected as "bad
   * name".
   */
  private String name;
  private String data;
  private String mime;
  private String title;

  public final String getData() {
    return data;
  }

  public final String getMime() {
    return mime;
  }

  public final String getName() {
    return name;
  }

  public final String getTitle() {
    return title;
  }

  public final void setData(String str) {
    data = str;
  }

  public final void setMime(String str) {
    mime = str;
  }

  public final void setName(String str) {
    name = str;
  }

  public final void setTitle(String str) {
    title = str;
  }
}
