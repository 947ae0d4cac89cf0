/*
 * Shows a full-width overlay strip at the top of the screen, as tall as the system status bar,
 * with the battery percentage and a battery icon, once the app may draw over other apps. The
 * button opens the system overlay-permission screen, and onActivityResult re-checks the permission
 * to add or remove the strip; on Android M and later with permission already granted, onCreate
 * adds it at once. setStatusBarView adds the view and registers the battery receiver, and
 * removeStatusBarView undoes both. A non-null mWindowManager marks the overlay as present. The
 * receiver writes into statusBarView, so it must only be registered while that view exists.
 */
package aranda.com.getpackagenameforaction;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class Main2Activity extends AppCompatActivity {
    /**
     * Tapping it starts the overlay-permission request.
     */
    private Button btnShow;
    /**
     * Never assigned or read here.
     */
    private AppOpsManager mAppOpsManager;
    /**
     * Inflated overlay root; the battery receiver looks up its text and icon children, and it is
     * null whenever no overlay is shown.
     */
    private RelativeLayout statusBarView;
    /**
     * Doubles as the "overlay is showing" flag: setStatusBarView adds only while it is null, and
     * removeStatusBarView resets it to null.
     */
    private WindowManager mWindowManager;
    /**
     * Tags the settings request so that onActivityResult can tell its result apart from others.
     */
    private static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);



        btnShow = (Button) findViewById(R.id.btnShow);
        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestOverlayAppsPermisision();
            }
        });

        getSupportActionBar().setDisplayShowTitleEnabled(true);



                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_color)));


        // Below Android M neither the button nor this check shows anything, because both are gated
        // on SDK_INT >= M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
            setStatusBarView();
        }
    }

    private void requestOverlayAppsPermisision() {
        // Below M the method does nothing and onActivityResult is never reached for this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The "package:" URI opens the settings page for this app only, rather than the list
            // of all apps.
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())
            );
            startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarView() {
        // The guard keeps repeated calls from adding a second overlay or registering the receiver
        // twice.
        if (mWindowManager == null) {

            // From Android O onward TYPE_APPLICATION_OVERLAY is the type allowed for app overlay
            // windows; earlier versions use TYPE_PHONE.
            int overlayType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;


            // Inflated with no parent, so its size and position come only from the params given to
            // addView.
            statusBarView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.status_bar_kiosk, null);

            // NOT_FOCUSABLE keeps key input with the windows underneath, NOT_TOUCH_MODAL passes
            // touches outside the strip to other windows, and LAYOUT_IN_SCREEN places the strip
            // relative to the whole screen so it sits over the real status bar.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    getStatusBarHeight(),
                    overlayType, /*Uso el type de Overlay para android O*/
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP;

            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            mWindowManager.addView(statusBarView, params);


            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver fires right after
            // registration and fills in the strip without waiting for the next battery change.
            registerReceiver(mBatInfoReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    /**
     * Reads the platform dimension resource "status_bar_height"; if the lookup finds no resource
     * it returns 0, and the overlay is then added with zero height.
     */
    private int getStatusBarHeight() {
        int height = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = getResources().getDimensionPixelSize(resourceId);
        }

        return height;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    setStatusBarView();
                } else {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O){ //en Android O se comprueba añadiendo una vista de prueba
                        // The test-view probe gives a second answer when Settings.canDrawOverlays
                        // reports false.
                        if (canDrawOverlays(this)){
                            setStatusBarView();
                        }else {
                            removeStatusBarView();
                        }
                    }else{
                        removeStatusBarView();
                    }

                }
            }

        }

    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, whether or not the overlay was ever added, so that the window
        // does not outlive the activity.
        removeStatusBarView();
        super.onDestroy();
    }

    /**
     * Adds a 0x0 transparent, non-focusable, non-touchable overlay view and removes it at once; if
     * the add works the permission is in effect, and any exception counts as no permission.
     * TYPE_APPLICATION_OVERLAY exists only from API 26, and this file calls the method only when
     * SDK_INT is O.
     */
    public static boolean canDrawOverlays(Context context) {
        boolean result;
        try {
            WindowManager manager =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                View viewToCheck = new View(context);
                WindowManager.LayoutParams params;
                params = new WindowManager.LayoutParams(
                        0, 0,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSPARENT);
                viewToCheck.setLayoutParams(params);
                manager.addView(viewToCheck, params);
                manager.removeView(viewToCheck);
                result = true;
            }
            else {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void removeStatusBarView() {
        // Clearing both fields lets a later setStatusBarView add a new overlay.
        if (mWindowManager != null) {
            mWindowManager.removeView(statusBarView);
            statusBarView = null;
            mWindowManager = null;
        }

        try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example on the denied path or when onDestroy follows an overlay that
            // was never shown.
            unregisterReceiver(mBatInfoReceiver);
        }catch (Exception e){
            // el receiver puede no estar registrado
        }

    }


    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The level is treated as a percentage; if the extra is missing it defaults to 0 and
            // shows the empty icon.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // obtenemos els entero que identifica el estado de la bateria
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // FULL counts as charging, so a full battery on the charger gets the charging icons.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            //buscamos el textView y el imageView
            TextView text =  (TextView)  statusBarView .findViewById(R.id.txtPorcentBattery);
            ImageView icono = (ImageView)  statusBarView .findViewById(R.id.imgBattery);
            //colocamos el texto en el TextView con el porcentaje del nivel de la batería
            text.setText(String.valueOf(level) + "%");
            //colocamos una imagen u otra en función del porcentaje de batería
            //si no se encuentra el el intervalo no se colocara icona
            if (level == 0) {
                if (isCharging) {
                    icono.setImageResource(R.drawable.ic_battery_charging_empty);
                } else {
                    icono.setImageResource(R.drawable.ic_battery_empty);
                }
            } else if (level > 0 && level <= 5) {
                if (isCharging) {
                    //la respectiva con carga
                    icono.setImageResource(R.drawable.ic_battery_charging_20);
                } else {
                    icono.setImageResource(R.drawable.ic_battery_5);
                }
            } else if (level > 5 && level <= 15) {
                if (isCharging) {

                    icono.setImageResource(R.drawable.ic_battery_charging_20);
                } else {
                    icono.setImageResource(R.drawable.ic_battery_15);
                }
            } else if (level > 15 && level <= 20) {
                if (isCharging) {
                    icono.setImageResource(R.drawable.ic_battery_charging_20);
                } else {
                    icono.setImageResource(R.drawable.ic_battery_20);
                }

            } else if (level > 20 && level < 50) {
                if (isCharging) {

                    icono.setImageResource(R.drawable.ic_battery_charging_30);
                } else {
                    icono.setImageResource(R.drawable.ic_battery_30);
                }
            } else if (level >= 50 && level < 60) {
                if (isCharging) {

                    icono.setImageResource(R.drawable.ic_battery_charging_50);
                } else {
                    icono.setImageResource(R.drawable.ic_battery_50);
                }

            } else if (level >= 60 && level < 80) {
                if (isCharging) {

                    icono.setImageResource(R.drawable.ic_battery_charging_60);
                } else {
                    icono.setImageResource(R.drawable.ic_battery_60);
                }
            } else if (level >= 80 && level < 90) {
                if (isCharging) {

                    icono.setImageResource(R.drawable.ic_battery_charging_80);
                } else {
                    icono.setImageResource(R.drawable.ic_battery_80);
                }
            } else if (level >= 90 && level < 100) {

                if (isCharging) {
                    icono.setImageResource(R.drawable.ic_battery_charging_90);
                } else {
                    icono.setImageResource(R.drawable.ic_battery_90);
                }
            } else if (level == 100) {
                if (isCharging) {
                    icono.setImageResource(R.drawable.ic_battery_charging_full);
                } else {
                    icono.setImageResource(R.drawable.ic_battery_full);
                }
            }
        }
    };


}
