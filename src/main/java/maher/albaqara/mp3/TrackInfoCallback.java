package maher.albaqara.mp3;

/**
 * Takes a live stream's info from RemoteTrackInfoLoader: the item's title and description and
 * the server's line; a stream has no artist, album or year. Then the loading dialog gives way to
 * the info dialog. A failed load shows the error.
 */
public class TrackInfoCallback {
    final Audio88182 activity;
    final AudioItem item;

    public TrackInfoCallback(Audio88182 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // info[0] is the server's line
    void onLoaded(String[] info) {
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = info[0];
        activity.trackInfoDescription = item.getDescription();
        showInfo();
    }

    void onError() {
        activity.trackInfoLoader = null;
        activity.pendingTrackInfoItem = null;
        new PostErrorRunnable(activity, item).run();
    }

    final void showInfo() {
        activity.removeDialog(Audio88182.LOADING_INFO_DIALOG);
        activity.pendingTrackInfoItem = null;
        activity.trackInfoLoader = null;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio88182.TRACK_INFO_DIALOG);
    }
}
