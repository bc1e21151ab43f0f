package maher.albaqara.mp3;

/**
 * Takes a track's tags from AssetTrackInfoLoader or StreamTrackInfoLoader: title, artist, album
 * and year, with the item's own title where the track has none, and the item's description.
 */
public class LoadedTrackInfoCallback extends TrackInfoCallback {
    public LoadedTrackInfoCallback(Audio88182 activity, AudioItem item) {
        super(activity, item);
    }

    // info holds title, artist, album and year
    @Override
    void onLoaded(String[] info) {
        activity.trackInfoTitle = (info[0] != null && info[0].length() > 0) ? info[0]
                : item.getTitle();
        activity.trackInfoArtist = info[1];
        activity.trackInfoAlbum = info[2];
        activity.trackInfoYear = info[3];
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        showInfo();
    }
}
