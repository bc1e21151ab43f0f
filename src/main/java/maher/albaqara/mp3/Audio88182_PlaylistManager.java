package maher.albaqara.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written
public class Audio88182_PlaylistManager extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }
    public static Playlist takePlaylist() { return null; }
    public static void setPendingPlaylist(Playlist playlist) { }
    public static boolean isLoading(android.content.Context context) { return false; }
    public static boolean isExpanding(android.content.Context context) { return false; }
    public static boolean isSaving(android.content.Context context) { return false; }
    public static PlaylistStatus getStatus(android.content.Context context) { return PlaylistStatus.NONE; }
}
