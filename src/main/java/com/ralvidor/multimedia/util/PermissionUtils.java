/*
 * Checks storage and overlay permissions. Storage status lives in a shared static list of
 * PermissionEntry objects for write and read external storage. initPermissionList builds the list
 * lazily, and refreshPermissionStatus updates each entry through checkSelfPermission on the
 * application context. checkStoragePermissions runs both steps and reports whether no entry is
 * denied. Overlay access uses Settings.canDrawOverlays on M and later and a reflective
 * AppOpsManager.checkOp on Lollipop. requestOverlayPermission opens the app's details settings
 * when overlay access is missing.
 */
package com.ralvidor.multimedia.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.video.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    private static final String API_TAG = "PermissionUtils";
    /**
     * Stays null until initPermissionList first runs. It is shared by all callers and its granted
     * flags are changed in place.
     */
    public static ArrayList<PermissionEntry> permissions;

    public static class PermissionEntry {
        public String name;
        public boolean granted;

        /**
         * The label argument is accepted but not stored, and granted starts false until
         * refreshPermissionStatus sets it.
         */
        public PermissionEntry(String name, String label) {
            this.name = name;
        }
    }

    /**
     * Below Lollipop the answer is always true. Lollipop itself goes through app ops, and M and
     * later use Settings.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return Settings.canDrawOverlays(context);
                } else {
                    return canDrawOverlaysByAppOps(context);
                }
            } catch (NoSuchMethodError ex) {
                // Settings.canDrawOverlays may be missing on some builds
                return canDrawOverlaysByAppOps(context);
            }
        }
    }

    private static boolean canDrawOverlaysByAppOps(Context context) {
        Logger.logInfo(API_TAG, "canDrawOverlaysUsingReflection");
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class clazz = AppOpsManager.class;
            Method dispatchMethod = clazz.getMethod("checkOp", new Class[]{
                    int.class, int.class, String.class});
            //AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            int mode = (Integer) dispatchMethod.invoke(manager, 24,
                    Binder.getCallingUid(), context.getApplicationContext().getPackageName());
            // Only MODE_ALLOWED counts as permitted; any other mode gives false.
            return (AppOpsManager.MODE_ALLOWED == mode);

        } catch (Exception ex) {
            // Any reflection or invocation failure is treated as permission granted.
            return true;
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkStoragePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // The list is first built with the activity's context. refreshPermissionStatus then
        // updates the granted flags through App.getContext().
        PermissionUtils.initPermissionList(activity);
        PermissionUtils.refreshPermissionStatus();
        // A length of zero means every listed permission is granted.
        return PermissionUtils.getDeniedPermissions(PermissionUtils.permissions).length == 0;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void refreshPermissionStatus() {
        // Below M the flags are left as they are, since runtime permission checks do not exist
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        final Context context = App.getContext();
        PermissionUtils.initPermissionList(context);

        for (PermissionUtils.PermissionEntry permission : PermissionUtils.permissions) {
            final int permissionState = context.checkSelfPermission(permission.name);
            boolean granted = (permissionState == PackageManager.PERMISSION_GRANTED);
            permission.granted = granted;
        }
    }

    private static void initPermissionList(Context context) {
        // The list is rebuilt only when it is null or empty, so existing entries and their granted
        // flags carry over between calls.
        if (PermissionUtils.permissions == null || PermissionUtils.permissions.size() == 0) {
            PermissionUtils.permissions = new ArrayList<>();
            PermissionUtils.permissions.add(new PermissionUtils.PermissionEntry(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getString(R.string.permission_write_ex_storage)));
            PermissionUtils.permissions.add(new PermissionUtils.PermissionEntry(Manifest.permission.READ_EXTERNAL_STORAGE, context.getString(R.string.permission_read_ex_storage)));
        }
    }

    /**
     * Returns the names of entries not marked granted, in list order, or an empty array when all
     * are granted.
     */
    private static String[] getDeniedPermissions(ArrayList<PermissionUtils.PermissionEntry> permissions) {
        List<String> ret = new ArrayList<>();
        for (PermissionUtils.PermissionEntry permission : permissions) {
            if (!permission.granted) {
                ret.add(permission.name);
            }
        }
        String[] retArray = new String[ret.size()];
        return ret.toArray(retArray);
    }

    /**
     * Returns true without doing anything below M or when overlay access is already allowed. It
     * opens the app details screen, not an overlay-specific screen, and returns true as soon as
     * that screen launches. False comes back only if startActivity throws.
     */
    public static boolean requestOverlayPermission(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canDrawOverlays(context)) {
            try {
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                context.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
