/*
 * Robolectric tests for Main2Activity: a button opens the overlay-permission settings screen, and
 * while the permission holds the activity keeps one battery bar window across the top of the
 * screen, fed by battery broadcasts. bars reads the windows the shadow window manager holds, and
 * grant simulates the round trip through settings. battery posts a sticky broadcast and drains the
 * main looper so the bar updates before the asserts run. The shadow's overlay flag must be set
 * before a result is delivered, because the activity is expected to act on that flag.
 */
package aranda.com.getpackagenameforaction;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {
    /**
     * Shared by the broadcast helper and the receiver-count checks, so both see the same
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The overlay windows: every window but the activity's own. */
    private static List<View> bars(Activity activity) {
        // Copying into a new list lets the decor view be removed without touching the shadow's own
        // list.
        List<View> bars = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(
                activity.getSystemService(Context.WINDOW_SERVICE))).getViews());
        // The decor view is the activity's own window; what remains are windows the activity added
        // itself.
        bars.remove(activity.getWindow().getDecorView());
        return bars;
    }

    /** Clicks the button and answers from the settings screen with the permission as given. */
    private static void grant(Main2Activity activity, boolean granted) {
        activity.findViewById(R.id.btnShow).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Taking the next started intent consumes it, so grant can be called again and will find
        // the next request.
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        ShadowSettings.setCanDrawOverlays(granted);
        // The result code is always RESULT_CANCELED, so the outcome depends only on the overlay
        // flag set just above.
        shadow.receiveResult(asked, Activity.RESULT_CANCELED, null);
    }

    /**
     * Sticky, so a receiver registered after the send still gets the last level, as
     * barShowsTheBatteryLevelAndIcon needs.
     */
    private void battery(int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
        // Without idling, the queued broadcast would not yet be delivered when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Main2Activity startWithPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.buildActivity(Main2Activity.class).setup().get();
    }

    private static int icon(View bar) {
        // The resource id the drawable was inflated from tells which battery icon is showing.
        return shadowOf(((ImageView) bar.findViewById(R.id.imgBattery)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void actionBarShowsTheTitleOnItsColour() {
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();

        Toolbar bar = (Toolbar) decor.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertEquals(activity.getString(R.string.app_name), bar.getTitle().toString());
        ColorDrawable background = ReflectionHelpers.getField(
                decor.findViewById(android.support.v7.appcompat.R.id.action_bar_container), "mBackground");
        // The container's background is read through its private field, since the colour is only
        // held on the ColorDrawable.
        assertEquals(activity.getResources().getColor(R.color.action_bar_color), background.getColor());
    }

    @Test
    public void buttonAsksForTheOverlayPermission() {
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();

        activity.findViewById(R.id.btnShow).performClick();

        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());
        // The activity is expected to use request code 1 for the settings request.
        assertEquals(1, asked.requestCode);
    }

    @Test
    public void grantAddsOneBarAcrossTheTop() {
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertTrue(bars(activity).isEmpty());

        grant(activity, true);
        // A second grant while the bar already exists must not add a duplicate window.
        grant(activity, true);

        assertEquals(1, bars(activity).size());
        View bar = bars(activity).get(0);
        assertTrue(bar.findViewById(R.id.txtPorcentBattery) instanceof TextView);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bar.getLayoutParams();
        // The framework's own status bar height dimension; the bar is expected to match it
        // exactly.
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // Guards against a height of 0, which would make the equality below meaningless.
        assertTrue(statusBar > 0);
        assertEquals(statusBar, params.height);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(Gravity.TOP, params.gravity);
    }

    @Test
    public void barShowsTheBatteryLevelAndIcon() {
        // Sent before the activity exists; the sticky broadcast is what delivers 37 once the
        // receiver registers.
        battery(37, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Main2Activity activity = startWithPermission();
        View bar = bars(activity).get(0);
        TextView text = (TextView) bar.findViewById(R.id.txtPorcentBattery);
        assertEquals("37%", text.getText().toString());
        // 37 falls in the 21 to 49 band of batteryIconBandEdges, so the discharging 30 icon is
        // expected.
        assertEquals(R.drawable.ic_battery_30, icon(bar));

        // A FULL status is expected to show the charging icon, here charging_full at 100.
        battery(100, BatteryManager.BATTERY_STATUS_FULL);

        assertEquals("100%", text.getText().toString());
        assertEquals(R.drawable.ic_battery_charging_full, icon(bar));
    }

    @Test
    public void batteryIconBandEdges() {
        // Each row holds a level, its icon while discharging and its icon while charging, placed
        // at band edges: for example 5 gives battery_5 but 6 gives battery_15. Charging bands are
        // coarser, with every level from 1 to 20 giving charging_20.
        int[][] cases = {
                {0, R.drawable.ic_battery_empty, R.drawable.ic_battery_charging_empty},
                {1, R.drawable.ic_battery_5, R.drawable.ic_battery_charging_20},
                {5, R.drawable.ic_battery_5, R.drawable.ic_battery_charging_20},
                {6, R.drawable.ic_battery_15, R.drawable.ic_battery_charging_20},
                {15, R.drawable.ic_battery_15, R.drawable.ic_battery_charging_20},
                {16, R.drawable.ic_battery_20, R.drawable.ic_battery_charging_20},
                {20, R.drawable.ic_battery_20, R.drawable.ic_battery_charging_20},
                {21, R.drawable.ic_battery_30, R.drawable.ic_battery_charging_30},
                {49, R.drawable.ic_battery_30, R.drawable.ic_battery_charging_30},
                {50, R.drawable.ic_battery_50, R.drawable.ic_battery_charging_50},
                {59, R.drawable.ic_battery_50, R.drawable.ic_battery_charging_50},
                {60, R.drawable.ic_battery_60, R.drawable.ic_battery_charging_60},
                {79, R.drawable.ic_battery_60, R.drawable.ic_battery_charging_60},
                {80, R.drawable.ic_battery_80, R.drawable.ic_battery_charging_80},
                {89, R.drawable.ic_battery_80, R.drawable.ic_battery_charging_80},
                {90, R.drawable.ic_battery_90, R.drawable.ic_battery_charging_90},
                {99, R.drawable.ic_battery_90, R.drawable.ic_battery_charging_90},
                {100, R.drawable.ic_battery_full, R.drawable.ic_battery_charging_full},
        };
        // One bar is reused for every case; each broadcast must update the same views in place.
        View bar = bars(startWithPermission()).get(0);
        for (int[] c : cases) {
            battery(c[0], BatteryManager.BATTERY_STATUS_DISCHARGING);
            assertEquals("level " + c[0], c[1], icon(bar));
            battery(c[0], BatteryManager.BATTERY_STATUS_CHARGING);
            assertEquals("charging " + c[0], c[2], icon(bar));
        }
    }

    @Test
    public void refusalRemovesTheBarAndALaterGrantAddsItAgain() {
        Main2Activity activity = startWithPermission();
        assertEquals(1, bars(activity).size());

        grant(activity, false);

        assertTrue(bars(activity).isEmpty());
        // A refusal must also unregister the battery receiver, not only remove the window.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
        // Refusing again when there is no bar must leave it empty, without failing.
        grant(activity, false);
        assertTrue(bars(activity).isEmpty());
        grant(activity, true);
        assertEquals(1, bars(activity).size());
        // Exactly one receiver after the grant, so the receiver is registered again, but not
        // twice.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
    }

    @Test
    public void recreatingKeepsOneBarAndFinishingRemovesIt() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class).setup();

        // After recreate, get returns the new instance, and exactly one bar is expected for it.
        controller.recreate();
        assertEquals(1, bars(controller.get()).size());
        controller.pause().stop().destroy();

        assertTrue(bars(controller.get()).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
    }

    @Test
    public void canDrawOverlaysTriesATrialWindow() {
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // The check must succeed without leaving its trial window behind.
        assertTrue(Main2Activity.canDrawOverlays(activity));
        assertTrue(bars(activity).isEmpty());

        // A device without the permission refuses the window.
        final WindowManager refusing = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    throw new WindowManager.BadTokenException("permission denied for window type");
                });
        // Only the window service is swapped; every other service comes from the real activity
        // context.
        assertFalse(Main2Activity.canDrawOverlays(new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                return WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name);
            }
        }));
    }
}
