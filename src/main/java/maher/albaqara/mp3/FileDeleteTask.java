package maher.albaqara.mp3;

import android.os.AsyncTask;

// SKELETON
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public FileDeleteTask(DeleteCallback callback) { }
    protected Boolean doInBackground(String... paths) { return false; }
}
