/*
 * Carries the folder, name and data strings of an invoke call as plain properties with no checks,
 * so a missing argument reads back as null.
 */
package ir.callerel.device;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class FileArgs {

  private String folder;
  private String name;
  private String data;

  public final String getData() {
    return data;
  }

  public final String getFolder() {
    return folder;
  }

  public final String getName() {
    return name;
  }

  public final void setData(String str) {
    data = str;
  }

  public final void setFolder(String str) {
    folder = str;
  }

  public final void setName(String str) {
    name = str;
  }
}
