/*
 * Finds which installed packages handle a few actions (image capture, dial, picking a gallery
 * image) and the default SMS package, then writes them into four TextViews. onCreate drives all of
 * this and also logs the device manufacturer. It builds the list of launcher activities that
 * belong to the first system dialer. Static helpers wrap PackageManager queries, and the instance
 * helpers open apps by package name or by an explicit component.
 */
package aranda.com.getpackagenameforaction;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private String pkgCamera;
    private String pkgPhone;
    private String pkgSms;
    private TextView phone;
    private TextView camera;
    private TextView sms;
    private TextView gallery;
    private String pkgGallery;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        phone = (TextView)findViewById(R.id.phone);
        camera = (TextView)findViewById(R.id.camera);
        sms = (TextView)findViewById(R.id.sms);
        gallery= (TextView)findViewById(R.id.gallery);



        PackageManager pm = this.getPackageManager();
        // Flag 0 asks for no extra metadata, only the basic ApplicationInfo of each package.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        List<String> apps = new ArrayList<>();

        for (ApplicationInfo packageInfo : packages) {
            // Collects system packages that have no launch intent; non-system packages are
            // skipped.
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                // System application
                if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) {
                    // application with launcher intent
                }else{
                    apps.add(packageInfo.packageName);
                }
            } else {
                // Non-system app

            }
        }



        // Each of these lookups returns "" when nothing handles the action, which leaves a label
        // such as "camera: " with no value.
        pkgCamera = getPackage(MainActivity.this,MediaStore.ACTION_IMAGE_CAPTURE);

        pkgPhone = getPackage(MainActivity.this,Intent.ACTION_DIAL);

        // If this call returns null, string concatenation makes the label read "sms: null".
        pkgSms = Telephony.Sms.getDefaultSmsPackage(this);

        pkgGallery = getPackage(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");

        camera.setText("camera: "+pkgCamera);
        phone.setText("phone: "+pkgPhone);
        sms.setText("sms: "+pkgSms);






        // Only the gallery lookup can return null, so only it gets a fallback label.
        if (pkgGallery!=null){
            gallery.setText("gallery : "+pkgGallery);

        }else{
            gallery.setText("gallery: no found");
        }


        Log.i("manufacture",getManufacture());

        List<ResolveInfo> dialers =getAppsRelatedWithCaller(this);
        List<ResolveInfo> all = getAllLauncherIntentResolvers(this);
    }

    /**
     * Builds an explicit MAIN/LAUNCHER intent for the given component; NEW_TASK allows starting
     * from any context, and RESET_TASK_IF_NEEDED brings the target task to its launch state.
     */
    private void openAppWithClass(String packageName, String className) {

        ComponentName component  = new ComponentName(packageName,className);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent .setComponent(component);
        startActivity(intent);
    }

    private List<ApplicationInfo> getAllInstalledApplications(){
        // GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data.
        return getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
    }



    private void loadAllApps(){

        PackageManager manager = this.getPackageManager();

        Intent i = new Intent(Intent.ACTION_MAIN, null);

        i.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);

        Log.i("listado","apps");

    }


    /**
     * Keeps resolvers from system apps, other than one excluded hard-coded package, whose package
     * name contains "gallery". The loop does not stop at a match, so the last match in query order
     * wins; the result is null when nothing matches.
     */
    public String getPackage(String action,Uri type,String mimetype) {
        //Creamos un intent con la acción que nos pasen por parámetro
        //Especificamos el tipo que debe tener la acción: imagen
        Intent intent = new Intent(action, type);
        intent.setType(mimetype);
        String packageName = null;
        //con el ApplicationContext de la activity obtenemos el PackageManager
        PackageManager pacManager = getApplicationContext().getPackageManager();
        //collection nos devuelve una lista con todos lo que se pueda hacer con la imagen seleccionada
        List<ResolveInfo> collection = pacManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        for (ResolveInfo info : collection) {

            //comensamos a analizar y filtramos todos los resolveInfo
            //nos quedamos con el nombre de paquete.
            if (!info.activityInfo.packageName.equals("com.google.android.apps.photos") && (info.activityInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)!=0) {
                if (info.activityInfo.packageName.contains("gallery")){
                    packageName = info.activityInfo.packageName;

                }
            }
        }
        return packageName;
    }


    /**
     * @return devuelve una cadena con el paquete encargado de realizar la action pasada por parametro
     */
    public  String getPackage(Context activity, String action) {
        String paquete = "";
        Intent actionResolve = new Intent(action);
        List<ResolveInfo> lAppList = activity.getPackageManager().queryIntentActivities(actionResolve, PackageManager.MATCH_DEFAULT_ONLY);
        if (lAppList.size() > 0) {
            paquete = lAppList.get(0).activityInfo.packageName;
        }
        return paquete;
    }

    private void openApp(String packageName) {
        PackageManager packageManager = this.getPackageManager();

        // The package must have a launcher activity for this intent to exist.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        startActivity(intent);
    }

    private void loadIcon() {
        PackageManager packageManager = this.getPackageManager();

        try {
            // The split keeps only the text before the first "/", so a "package/activity" form is
            // reduced to its package name.
            packageManager.getApplicationInfo(pkgPhone.split("/")[0], 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("", "Fail to retrieve application info for the entry: ");
        }
    }


    @Override
    public void onClick(View v) {
    }


    /**
     * Devuelve el manufacture del device donde corre la app
     */
    public String getManufacture(){
        return Build.MANUFACTURER;
    }


    /**
     * An empty mimeType means no type is set on the intent. The result is the single activity the
     * system would pick for MATCH_DEFAULT_ONLY, or null if none can handle the intent.
     */
    public static ResolveInfo getResolveInfo(Context context, String action, String mimeType) {
        final PackageManager packageManager = context.getPackageManager();

        Intent intent = new Intent(action);

        if (!mimeType.equals(""))
            intent.setType(mimeType);

        return packageManager
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }


    /**
     * Lista de paquetes que atienden a la Action_Dial
     * @param context Pasar el this por este Param
     */
    public static List<ResolveInfo> getAppsRelatedWithCaller(Context context) {
        String dialerPackage = "";
        List<ResolveInfo> apps = new ArrayList<>();

        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        List<ResolveInfo> dialers = packageManager
                .queryIntentActivities(intent, 0);

        if (dialers != null && dialers.size() > 0){
            for (ResolveInfo info : dialers) {
                if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0){
                    dialerPackage = info.activityInfo.packageName;
                    // Only the first system dialer found is used; later ones are ignored.
                    break;
                }
            }
        }

        if (!dialerPackage.isEmpty()){
            List<ResolveInfo> allResovers = getAllLauncherIntentResolvers(context);

            if (allResovers != null && allResovers.size()>0) {
                for (ResolveInfo resolveInfo : allResovers) {
                    if (resolveInfo.activityInfo.packageName.equals(dialerPackage))
                        apps.add(resolveInfo);
                }
            }
        }

        return apps;
    }


    /**
     * Listado de todas las actividades con launcher intent. Obtiene todas las apps instaladas en el device
     */
    public static List<ResolveInfo> getAllLauncherIntentResolvers(Context context){
        PackageManager manager = context.getPackageManager();

        Intent i = new Intent(Intent.ACTION_MAIN, null);

        i.addCategory(Intent.CATEGORY_LAUNCHER);


        return manager.queryIntentActivities(i, 0);

    }



}
