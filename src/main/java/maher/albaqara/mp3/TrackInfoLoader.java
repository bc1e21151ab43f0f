package maher.albaqara.mp3;

import android.os.AsyncTask;

// SKELETON
public abstract class TrackInfoLoader extends AsyncTask<Object, Void, String[]> {
}
