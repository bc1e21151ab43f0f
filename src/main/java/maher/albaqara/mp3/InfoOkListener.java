package maher.albaqara.mp3;

// SKELETON
public class InfoOkListener implements android.content.DialogInterface.OnClickListener {
    public InfoOkListener(Audio88182 activity) { }
    public void onClick(android.content.DialogInterface d, int w) { }
}
