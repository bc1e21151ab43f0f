package maher.albaqara.mp3;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    // The stream type kept in the default preferences under "streamType", STREAM when none is
    @SuppressWarnings("deprecation")
    public static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("streamType", StreamType.STREAM.name()));
    }
}
