package maher.albaqara.mp3;

// SKELETON
public class DeleteCallback {
    public DeleteCallback(AudioCacheService service, String sFromUri, String sToFile) { }
}
