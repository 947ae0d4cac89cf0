/*
 * Robolectric tests for MainActivity's start screen and its static package lookups. install
 * registers an app in the shadow package manager with a single activity named package plus ".Main"
 * that answers the given filters, and screen reads the camera, phone, sms and gallery lines in
 * that order. The expected strings fix the formats: an empty name after "camera: " or "phone: "
 * when nothing answers, "sms: null" when no default SMS package is set, and "gallery : " with a
 * space before the colon when a gallery is found, against "gallery: no found" otherwise.
 */
package aranda.com.getpackagenameforaction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application context whose package manager every helper and lookup uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Installs an app with one activity that answers the given filters, as a device has it. */
    private void install(String pkg, boolean system, IntentFilter... filters) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // FLAG_SYSTEM is what the dialer and gallery lookups use to tell system apps apart.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        // The activity must exist before filters can be attached to it.
        pm.addActivityIfNotPresent(activity);
        for (IntentFilter filter : filters) {
            pm.addIntentFilterForActivity(activity, filter);
        }
    }

    private static IntentFilter filter(String action, String category, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        // With a null type the filter has no data type; a typed filter only matches intents that
        // carry a matching type.
        if (type != null) {
            filter.addDataType(type);
        }
        return filter;
    }

    private static IntentFilter launcher() throws Exception {
        return filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
    }

    private static List<String> screen(MainActivity activity) {
        List<String> lines = new ArrayList<>();
        // This order fixes the order of the returned list, which the assertions compare whole.
        for (int id : new int[]{R.id.camera, R.id.phone, R.id.sms, R.id.gallery}) {
            lines.add(((TextView) activity.findViewById(id)).getText().toString());
        }
        return lines;
    }

    private static List<String> names(List<ResolveInfo> infos) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : infos) {
            // The activity class name, for example "com.android.dialer.Main" as install names it.
            names.add(info.activityInfo.name);
        }
        return names;
    }

    @Test
    public void startScreenShowsWhoAnswersEachAction() throws Exception {
        install("com.example.camera", false, filter(MediaStore.ACTION_IMAGE_CAPTURE, Intent.CATEGORY_DEFAULT, null));
        install("com.example.dialer", false, filter(Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT, null));
        // Only a system app answering ACTION_PICK for images counts as the gallery.
        install("com.android.gallery3d", true, filter(Intent.ACTION_PICK, Intent.CATEGORY_DEFAULT, "image/*"));
        // The SMS line comes from the default SMS package, so no app needs to be installed for it.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Arrays.asList("camera: com.example.camera", "phone: com.example.dialer",
                "sms: com.example.sms", "gallery : com.android.gallery3d"), screen(activity));
    }

    @Test
    public void startScreenWithNothingThatAnswers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Arrays.asList("camera: ", "phone: ", "sms: null", "gallery: no found"), screen(activity));
    }

    @Test
    public void galleryIsNeverANonSystemAppNorPhotos() throws Exception {
        install("com.example.gallery", false, filter(Intent.ACTION_PICK, Intent.CATEGORY_DEFAULT, "image/*"));
        // A system app, yet this package is still expected to be rejected, so neither candidate
        // counts.
        install("com.google.android.apps.photos", true, filter(Intent.ACTION_PICK, Intent.CATEGORY_DEFAULT, "image/*"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("gallery: no found", screen(activity).get(3));
    }

    @Test
    public void manufacturerIsLoggedAtStart() {
        ShadowBuild.setManufacturer("Aranda");

        Robolectric.buildActivity(MainActivity.class).setup();

        // The first entry under the tag "manufacture" must be the manufacturer set above.
        assertEquals("Aranda", ShadowLog.getLogsForTag("manufacture").get(0).msg);
    }

    @Test
    public void callerAppsAreTheSystemDialersLauncherActivities() throws Exception {
        install("com.example.thirdpartydialer", false, filter(Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT, null), launcher());
        install("com.android.dialer", true, filter(Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT, null), launcher());

        // Both apps have launcher activities and answer ACTION_DIAL, but only the system dialer's
        // activity is expected.
        assertEquals(Arrays.asList("com.android.dialer.Main"), names(MainActivity.getAppsRelatedWithCaller(context)));
    }

    @Test
    public void callerAppsAreEmptyWithoutASystemDialer() throws Exception {
        install("com.example.thirdpartydialer", false, filter(Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT, null), launcher());

        assertTrue(MainActivity.getAppsRelatedWithCaller(context).isEmpty());
    }

    @Test
    public void launcherResolversAreEveryLauncherActivity() throws Exception {
        install("com.example.game", false, launcher());
        install("com.example.service", false, filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, null));

        List<String> names = names(MainActivity.getAllLauncherIntentResolvers(context));

        // Three: the app's own two activities plus the game; the service has no launcher filter.
        assertEquals(3, names.size());
        assertTrue(names.containsAll(Arrays.asList(MainActivity.class.getName(), Main2Activity.class.getName(),
                "com.example.game.Main")));
    }

    @Test
    public void resolveInfoMatchesTheTypeOnlyWhenOneIsGiven() throws Exception {
        install("com.example.anything", false, filter(Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, null));
        install("com.example.text", false, filter(Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, "text/plain"));

        // An empty type matches the untyped filter, a given type only the typed filter, and an
        // unmatched type such as image/png gives null.
        assertEquals("com.example.anything", MainActivity.getResolveInfo(context, Intent.ACTION_SEND, "").activityInfo.packageName);
        assertEquals("com.example.text", MainActivity.getResolveInfo(context, Intent.ACTION_SEND, "text/plain").activityInfo.packageName);
        assertNull(MainActivity.getResolveInfo(context, Intent.ACTION_SEND, "image/png"));
    }
}
