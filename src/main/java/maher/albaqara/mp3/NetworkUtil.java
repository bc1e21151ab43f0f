package maher.albaqara.mp3;

// SKELETON
public final class NetworkUtil {
    public static boolean isAvailable() { return false; }
}
