package com.selravex.hdw.mtube2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens MainActivity as the launcher does, with the YouTube Data API replacement up,
 * searches for -Dmtube.keyword when given, and saves the screen to target/mtube-start.png.
 * Run it with: mvn -B test -Dtest=MTubeStart [-Dmtube.keyword=piano]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MTubeStart extends MTubeTestBase {

    @Test
    public void start() throws Exception {
        // Without a keyword the screen is saved as it first appears.
        String keyword = System.getProperty("mtube.keyword");
        if (keyword != null) {
            EditText edit = activity.findViewById(R.id.main_editFind);
            edit.setText(keyword);
            edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            drainTasks();
        }
        View root = activity.getWindow().getDecorView();
        // A fixed 720x1280 portrait size, so the saved image doesn't depend on the host.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, as it does under Maven.
        try (FileOutputStream out = new FileOutputStream("target/mtube-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MTube started; screen saved to target/mtube-start.png");
    }
}
