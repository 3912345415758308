package com.mivorio.dev459376.app967193;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener whether it went.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteTaskListener {
        void onResult(boolean success);
    }

    private final DeleteTaskListener listener;

    public DeleteTask(DeleteTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
