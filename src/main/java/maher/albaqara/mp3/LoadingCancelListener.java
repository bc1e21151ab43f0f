package maher.albaqara.mp3;

// SKELETON
public class LoadingCancelListener implements android.content.DialogInterface.OnCancelListener {
    public LoadingCancelListener(Audio88182 activity) { }
    public void onCancel(android.content.DialogInterface d) { }
}
