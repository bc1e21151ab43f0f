/*
 * Launches through Host so the activity has its bound services, compares the list with the title
 * array, checks that the player controls are visible, then draws the whole window into a bitmap.
 */
package maher.albaqara.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: Audio88182 from the launcher, its rows from the arrays. It prints what the
 * screen holds and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void opensFromTheLauncherWithTheTracksOfTheArrays() throws Exception {
        Audio88182 activity = new Host().launch();
        ListView list = activity.getListView();
        String[] titles = activity.getResources().getStringArray(R.array.Audio88182_track_titles);
        // Every title in the array needs a row in the adapter, even rows that are not laid out on
        // screen.
        assertEquals(titles.length, list.getAdapter().getCount());
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        // Only laid-out rows are compared, and child i is taken as row i, which assumes the list
        // sits at the top after launch.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String title = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
            assertEquals(titles[i], title);
            System.out.println("Row " + (i + 1) + ": " + title + " - "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        // Keeps the loop above from passing with nothing checked when no row was laid out.
        assertTrue(list.getChildCount() > 0);
        for (int id : new int[] {R.id.prev, R.id.play, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        // The decor view holds the whole window, so the picture shows the screen as a user sees
        // it.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come from the NATIVE graphics mode set on the class; without it the picture
        // would be blank.
        screen.draw(new Canvas(bitmap));
        // The output folder may not exist yet; mkdirs does nothing when it does.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
