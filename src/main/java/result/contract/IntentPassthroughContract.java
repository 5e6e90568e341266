/*
 * Launches an Intent the caller built, unchanged, and wraps the raw result code and returned
 * Intent in an ActivityResult.
 */
package result.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

public final class IntentPassthroughContract extends ActivityResultContract
{
    @Override
    public Intent createIntent(Context context, Object obj)
    {
        return passIntent(context, (Intent) obj);
    }

    public Intent passIntent(Context ctx, Intent intent)
    {
        return intent;
    }

    @Override
    public ActivityResult parseResult(int resultcode, Intent intent)
    {
        return new ActivityResult(resultcode, intent);
    }
}
