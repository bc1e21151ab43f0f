package maher.albaqara.mp3;

// SKELETON
public class InfoCancelListener implements android.content.DialogInterface.OnCancelListener {
    public InfoCancelListener(Audio88182 activity) { }
    public void onCancel(android.content.DialogInterface d) { }
}
