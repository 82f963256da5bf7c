package com.melberio.alonalaonwae;

import static com.melberio.alonalaonwae.TestSupport.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a phone would: opens each launcher screen, runs the services
 * that the screen starts, and prints what the screen shows. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        for (ResolveInfo info : app().getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            TestSupport.runStartedServices();
            System.out.println("== " + activity.getTitle());
            for (String title : TestSupport.texts(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))) {
                System.out.println("   " + title);
            }
        }
    }
}
