package maher.albaqara.mp3;

// SKELETON
public class ScrollToBottom implements Runnable {
    public ScrollToBottom(Audio88182 activity, android.widget.ScrollView scrollView) { }
    public void run() { }
}
