package maher.albaqara.mp3;

// SKELETON
public class PostNoItemRunnable implements Runnable {
    public PostNoItemRunnable(Audio88182 activity) { }
    public void run() { }
}
