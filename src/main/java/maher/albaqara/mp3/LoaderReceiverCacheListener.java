package maher.albaqara.mp3;

// Broadcasts each status change of a cache map that the loader receiver put in place
public class LoaderReceiverCacheListener implements CacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    public LoaderReceiverCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String key, CacheStatus status) {
        receiver.service.broadcastStatusChange(key, status);
    }
}
