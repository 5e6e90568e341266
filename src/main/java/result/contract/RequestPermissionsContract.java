/*
 * Turns a list of permission names into a request Intent and turns the reply into a map from
 * permission name to a granted flag. getSynchronousResult answers at once when no permissions are
 * asked or all are already held, and returns null otherwise. createIntent builds the request, and
 * parseResult reads the two parallel extras in the reply.
 */
package result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.Map;

public final class RequestPermissionsContract extends ActivityResultContract
{
    @Override
    public Intent createIntent(Context context, Object obj)
    {
        // The Object argument must be a String array; any other type throws ClassCastException
        // here.
        return buildIntent(context, (String[]) obj);
    }

    public Intent buildIntent(Context ctx, String[] perms)
    {
        // The context is not used; the intent depends only on the permission names.
        return buildPermissionsIntent(perms);
    }

    @Override
    public Map parseResult(int resultCode, Intent intent)
    {
        if (resultCode != Activity.RESULT_OK)
        {
            return Collections.emptyMap();
        }

        if (intent == null)
        {
            return Collections.emptyMap();
        }

        // Names and grant codes come back as two parallel arrays under these keys; if either is
        // missing, the result is an empty map.
        String[] perms = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grants = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");

        if (grants != null && perms != null)
        {
            java.util.Map values = new java.util.HashMap();
            int len = perms.length;

            for (int i = 0; i < len; ++i)
            {
                // A code of 0 equals PackageManager.PERMISSION_GRANTED, so {CAMERA, LOCATION} with
                // {0, -1} maps CAMERA to true and LOCATION to false; a repeated name keeps its
                // last entry.
                values.put(perms[i], grants[i] == PackageManager.PERMISSION_GRANTED);
            }

            return values;
        }
        else
        {
            return Collections.emptyMap();
        }
    }

    @Override
    public SynchronousResult getSynchronousResult(Context context, Object obj)
    {
        return checkPermissions(context, (String[]) obj);
    }

    public SynchronousResult checkPermissions(Context context, String[] permissions)
    {
        // A null or empty request needs no asking, so it completes at once with an empty map.
        if (permissions != null && permissions.length != 0)
        {
            Map statuses = new androidx.collection.ArrayMap();
            boolean allGranted = true;

            for (String permission : permissions)
            {
                boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

                statuses.put(permission, granted);

                if (!granted)
                {
                    allGranted = false;
                }
            }

            // A synchronous result is only available when every permission is already granted
            if (allGranted)
            {
                return new SynchronousResult(statuses);
            }
            else
            {
                return null;
            }
        }
        else
        {
            return new SynchronousResult(Collections.emptyMap());
        }
    }

    static Intent buildPermissionsIntent(String[] permissions)
    {
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
    }
}
