package maher.albaqara.mp3;

/**
 * Ends a delete of a cached file: the entry is reset and DELETED is broadcast, or an error with
 * the path.
 */
public class DeleteCallback {
    final AudioCacheService service;
    final String sFromUri;
    final String sToFile;

    public DeleteCallback(AudioCacheService service, String sFromUri, String sToFile) {
        this.service = service;
        this.sFromUri = sFromUri;
        this.sToFile = sToFile;
    }

    final void onDeleted(boolean deleted) {
        if (deleted) {
            service.setCached(sFromUri, false);
            service.setStatus(sFromUri, CacheStatus.READY);
            service.broadcastDeleted(sFromUri, sToFile);
        } else {
            service.broadcastErrorMessage(sToFile, "Cannot delete " + sToFile);
        }
    }
}
