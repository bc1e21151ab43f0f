package maher.albaqara.mp3;

// SKELETON
public class PostErrorRunnable implements Runnable {
    public PostErrorRunnable(Audio88182 activity, AudioItem item) { }
    public void run() { }
}
