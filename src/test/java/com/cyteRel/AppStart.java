/*
 * Starts whichever activity the manifest names as the launcher, with a media decoder that reports
 * every source as two seconds long. It then prints the toolbar title, the music controls and the
 * laid-out list rows as indented text, and draws the whole window into a PNG. Nothing is asserted;
 * the test fails only if startup, the lookup or drawing throws.
 */
package com.cyteRel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: launches the launcher activity as a phone does,
 * prints what the screen shows and saves a screenshot to target/screenshot.png.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The device's media decoder: every source plays for two seconds, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The launcher is found through the package manager rather than named, so the test follows
        // the manifest. resolveActivity returns null when nothing matches, and the next line would
        // then throw.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // visible() attaches the window, so its views are measured and laid out; the view dump and
        // the screenshot both depend on that.
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name), main).setup().visible().get();
        ServiceHost.run();

        System.out.println("Toolbar: " + activity.getTitle());
        print(activity.findViewById(R.id.music_controls), "  ");
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out are its children, so items off screen are
        // not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ":");
            print(list.getChildAt(i), "  ");
        }

        View root = activity.getWindow().getDecorView();
        // The qualifiers give a 360x640 dp screen at xhdpi, two pixels per dp, so a full-window
        // decor view yields a 720x1280 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        // mkdirs covers a first run where target does not exist yet; the path is relative to the
        // working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** Prints the visible views: texts, and the controls by their description. */
    private static void print(View view, String indent) {
        // A view that is invisible or gone hides its whole subtree, so the recursion stops there.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text wins over the description, so buttons, being TextViews, print their label. A seek
        // bar without a description still appears as a placeholder.
        if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        }
        else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        else if (view instanceof android.widget.SeekBar) {
            System.out.println(indent + "[seek bar]");
        }
        // Children keep the parent's indent, so the output is flat under each starting view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
