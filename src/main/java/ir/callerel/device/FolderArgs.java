/*
 * Carries one folder string from an invoke call; an unset value reads back as null.
 */
package ir.callerel.device;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class FolderArgs {

  private String folder;

  public final String getFolder() {
    return folder;
  }

  public final void setFolder(String str) {
    folder = str;
  }
}
