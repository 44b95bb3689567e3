package com.lantevel.lagutiktok;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then tells its callback whether the file is gone. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
  /** Called on the main thread with true when the file is gone. */
  public interface DeleteCallback {
    void onDeleted(boolean status);
  }

  private final DeleteCallback callback;

  public DeleteFileTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    File file = new File(paths[0]);
    return file.delete() || !file.exists();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onDeleted(deleted);
  }
}
