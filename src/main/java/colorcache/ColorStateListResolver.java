/*
 * Resolves color state lists and drawables for a Context. On API 23 and later it defers to
 * Context.getColorStateList; below that it checks a per-context cache, then inflates the resource
 * as XML, and otherwise hands the id to ContextCompat.getColorStateList. Cached lists are tied to the
 * resource configuration in effect when they were stored and are discarded when it differs.
 * getDrawable forwards to ResourceManagerInternal.get().getDrawable.
 */
package colorcache;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

/**
 * Utility class for working with AppCompat's drawables
 */
public final class ColorStateListResolver {
    /**
     * One reusable TypedValue per thread, so isColorResource allocates nothing after the first
     * call on a given thread.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

    private ColorStateListResolver() {
    }



    /**
     * Keyed weakly by Context, so a context's cache can be collected along with it; cacheLock
     * guards both this map and every SparseArray in it.
     */
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> contextCache = new WeakHashMap<>(0);
    private static final Object cacheLock = new Object();
    
    private static void cacheColorStateList(Context context, int key, ColorStateList colors) {
        synchronized (cacheLock) {
            SparseArray<CacheEntry> entries = contextCache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                contextCache.put(context, entries);
            }
            // Stores the configuration returned at caching time for comparison on lookup; a second
            // entry for the same key replaces the first.
            entries.append(key, new CacheEntry(colors, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int key) {
        synchronized (cacheLock) {
            SparseArray<CacheEntry> entries = contextCache.get(context);
            if (entries != null && entries.size() > 0) {
                CacheEntry entry = entries.get(key);
                if (entry != null) {
                    // A configuration change, such as rotation or night mode, invalidates the
                    // entry; it is removed and null is returned, so getColorStateList inflates and
                    // caches again.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    } else {
                        // Configuration has changed, so drop the stale entry
                        entries.remove(key);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolve ColorStateList
     *
     * @param context Context for resources
     * @param resId   id of resource
     * @return ColorStateList
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }

        ColorStateList tint = getCachedColorStateList(context, resId);
        if (tint != null) {
            // Return the cached list if there is one
            return tint;
        }

        tint = inflateColorStateList(context, resId);
        // A null result, from a plain color or a failed inflation, skips caching and falls through
        // to the fallback.
        if (tint != null) {
            // Cache the inflated list and return it
            cacheColorStateList(context, resId, tint);
            return tint;
        }

        return ContextCompat.getColorStateList(context, resId);
    }

    /**
     * Resolve drawable
     *
     * @param context Context for resources
     * @param resId   id of resource
     * @return Drawable
     */
	public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    /**
     * Callers must not keep the returned value across calls, since every call on the thread gets
     * the same object.
     */
    private static TypedValue getThreadTypedValue() {
        TypedValue typedValue = typedValueCache.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            typedValueCache.set(typedValue);
        }
        return typedValue;
    }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        if (isColorResource(context, resId)) {
            // Plain color values are left to the framework
            return null;
        }

        final Resources r = context.getResources();
        final XmlResourceParser parser = r.getXml(resId);
        try {
            // Any exception during inflation is logged and turned into null, leaving the id to the
            // fallback.
            return ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
        }
        return null;
    }

    private static boolean isColorResource(Context context, int resId) {
        final Resources r = context.getResources();
        final TypedValue value = getThreadTypedValue();
        // Resolve the raw value to check whether it is a plain color
        r.getValue(resId, value, true);
        // Passing true for resolveRefs follows references, so a color alias is also classed as a
        // plain color.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }
    
    private static class CacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        CacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
