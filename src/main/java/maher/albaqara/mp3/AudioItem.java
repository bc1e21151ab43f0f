package maher.albaqara.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A URI without a scheme names an asset in the playlist's folder; an
 * http or https URI can be downloaded into the cache. Album, artist and year are the tags that a
 * saved playlist may carry.
 */
public class AudioItem implements Parcelable {
    private final String uri;
    private final String title;
    private final String description;
    private final StreamType streamType;
    private final String album;
    private final String artist;
    private final String year;

    public AudioItem(String uri, String title, String description, StreamType streamType,
            String album, String artist, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public boolean isAsset() {
        return uri != null && !uri.contains(":");
    }

    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http:") || uri.startsWith("https:"));
    }

    // A track without a title of its own is known by its URI
    public boolean shouldShowUriOnly() {
        return title == null || title.length() == 0;
    }

    // Two items are the same track when they play the same URI
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(streamType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
