/*
 * Gets file access for an Activity in one of two ways: broad storage permission (a runtime grant
 * or all-files access) or a Storage Access Framework folder tree picked by the user.
 * ensureFolderAccess is the usual entry point. It first tries a tree URI that is already readable,
 * then may offer a dialog, and otherwise falls back to the folder picker. Both the permission
 * request and the picker answer later, so the owning Activity must pass its activity result to
 * completeFolderRequest, which persists the grant. Files are then reached through SAFFile objects
 * built from a URI or a path.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;

import java.util.Hashtable;

public class SAF {

    private Activity activity;

    private Hashtable uriCache = new Hashtable();

    /**
     * Tree URI last accepted, either a readable one from requestFolderIfAccessible or one granted
     * in completeFolderRequest; null until then.
     */
    private Uri folderUri;

    public SAF(Activity owner) {
        activity = owner;

        folderUri = null;

        // log the URI permissions this app has persisted so far

        for (UriPermission p : activity.getContentResolver().getPersistedUriPermissions()) {
            Log.i("emulib", "Permission [" + (p.isReadPermission() ? "R" : "-") + (p.isWritePermission() ? "W" : "-") + "]: " + p.getUri());
        }
    }

    /**
     * Below Android 6 permissions are granted at install, so this is true. From Android 11 only
     * all-files access counts. In between, both the read and write runtime permissions must be
     * held.
     */
    public static boolean checkStorageGranted(Activity activity) {
        int v = Build.VERSION.SDK_INT;

        if (v < Build.VERSION_CODES.M)
            return true;

        if (v >= Build.VERSION_CODES.R)
            return Environment.isExternalStorageManager();

        return activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean declaresStoragePermission(Activity activity) {
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // On Android 11 and later the manifest must request MANAGE_EXTERNAL_STORAGE; on
            // earlier versions, WRITE_EXTERNAL_STORAGE.
            String storagePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? android.Manifest.permission.MANAGE_EXTERNAL_STORAGE : android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            String[] declaredPermissions = pi.requestedPermissions;

            for (String currentPermission : declaredPermissions) {
                if (currentPermission.equals(storagePermission))
                    return true;
            }
        } catch (Exception e) { }

        // Also reached when the package lookup throws, or when requestedPermissions is null
        // because the manifest requests none.
        return false;
    }

    /**
     * Returns true only if access is already granted. Otherwise it launches the settings screen or
     * the runtime request with code 107396847 and returns false, and the outcome reaches the
     * Activity's own callbacks.
     */
    public static boolean requestStoragePermission(Activity activity) {
        if (checkStorageGranted(activity))
            return true;

        int v = Build.VERSION.SDK_INT;

        if (v >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);

            intent.setData(uri);
            activity.startActivityForResult(intent, 107396847);
        } else if (v >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE }, 107396847);
        }

        return false;
    }

    public boolean isStorageGranted() {
        return checkStorageGranted(activity);
    }

    public Uri requestFolderIfAccessible(Uri folder) {
        if (folder != null) {
            // turn a ".../root/<id>" URI into the matching tree URI
            Uri treeUri = Uri.parse(folder.toString().replaceAll("/root/(.+)$", "/tree/$1%3A"));

            // accept only tree URIs that are already readable

            if (DocumentsContract.isTreeUri(treeUri)) {
                // Only a tree that can already be read is taken, so no picker is shown for a
                // folder whose grant was persisted earlier.
                if (getSafFile(treeUri).canRead()) {
                    Log.i("emulib", "SAF.requestFolder('" + folder + "'): SAFFile.canRead() says YES.");
                    folderUri = treeUri;
                    return treeUri;
                }
            }

        }

        return null;
    }

    public boolean hasManifestPermission() {
        return declaresStoragePermission(activity);
    }

    public Uri completeFolderRequest(int requestCode, int resultCode, Intent data) {
        // Only results from the picker started in requestFolder are handled. On RESULT_OK with no
        // data, folderUri is set to null and null is returned.
        if (requestCode == 115850991) {
            if (resultCode == Activity.RESULT_OK) {
                folderUri = data != null ? data.getData() : null;

                if (folderUri != null) {
                    Log.i("emulib", "SAF.completeFolderRequest(): Got permission for '" + folderUri + "'.");

                    // Only the read and write bits of the returned flags are passed on, because
                    // takePersistableUriPermission accepts just those.
                    activity.getContentResolver().takePersistableUriPermission(folderUri, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

                    return folderUri;
                }
            }
        }

        return null;
    }

    public SAFFile getSafFile(Uri uri) {
        return new SAFFile(activity, uri);
    }

    public SAFFile getSafFileByPath(String path) {
        return new SAFFile(activity, path);
    }

    public boolean requestStorageAccess() {
        return requestStoragePermission(activity);
    }

    /**
     * Returns a URI at once only if the folder is already readable. Otherwise it starts the picker
     * and returns null, and the chosen URI arrives through completeFolderRequest.
     */
    public Uri requestFolder(Uri folder) {
        Uri precheck = requestFolderIfAccessible(folder);

        if (precheck != null)
            return precheck;

        int v = Build.VERSION.SDK_INT;

        Log.i("emulib", "SAF.requestFolder('" + folder + "'): Opening document tree...");

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        // EXTRA_INITIAL_URI, which opens the picker at the given folder, exists only from Android
        // 8.
        if (folder != null && v >= Build.VERSION_CODES.O)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, folder);

        try {
            activity.startActivityForResult(intent, 115850991);
        } catch (Exception e) {
            Log.e("emulib", "SAF.requestFolder('" + folder + "'): " + e.toString());
        }

        return null;
    }

    public Uri ensureFolderAccess(final Uri folder) {
        // The dialog appears only when broad access is missing but the manifest declares it, so
        // asking for the permission could succeed.
        if (!isStorageGranted() && hasManifestPermission()) {
            Uri precheck = requestFolderIfAccessible(folder);

            if (precheck != null)
                return precheck;

            Resources res = activity.getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(res.getString(R.string.storageDialogTitle));
            builder.setMessage(res.getString(R.string.storageDialogMessage));

            builder.setCancelable(true);
            builder.setPositiveButton(res.getString(R.string.dialogOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    requestStorageAccess();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(res.getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            // The Cancel button calls cancel(), which fires this listener. Cancel, back and a tap
            // outside the dialog therefore all fall back to the folder picker.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    requestFolder(folder);
                    dialog.dismiss();
                }
            });

            builder.create().show();

            // The dialog answers later, so the caller gets null here even if access is granted
            // afterwards.
            return null;
        }

        // Reached when broad access is already granted or not declared; the SAF folder is still
        // requested.
        return requestFolder(folder);
    }

}
