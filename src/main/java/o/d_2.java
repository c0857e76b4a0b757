package o;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

/**
 * Static typeface helpers. The implementation is chosen once by SDK level. Results are held in b
 * under keys of the form "package-id-style".
 */
public class d_2 {
    private static final j_2 a;
    private static final l.g_2<String, Typeface> b
            = new l.g_2<>(16);

    static {
        // Checked from the highest level down. On 24 and up, f_2 is used only if f_2.i() holds;
        // otherwise e_2 is used.
        if (Build.VERSION.SDK_INT >= 29) {
            a = new i_2();
        } else if (Build.VERSION.SDK_INT >= 28) {
            a = new h_2();
        } else if (Build.VERSION.SDK_INT >= 26) {
            a = new g_2();
        } else if (Build.VERSION.SDK_INT >= 24
                && f_2.i()) {
            a = new f_2();
        } else {
            a = new e_2();
        }
    }

    public static Typeface a(Context context, Typeface family,
                             int style) {
        // The context is only checked here, not used.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        return Typeface.create(family, style);
    }

    public static Typeface b(Context context,
                             CancellationSignal cancellationSignal,
                             t.f_2.b_2[] fonts,
                             int style) {
        return a.b(context, cancellationSignal, fonts, style);
    }

    public static Typeface c(Context context, n.e_2.a_2 fontFamily,
                             Resources resources, int id, int style,
                             n.h_2.d_2 fontCallback, Handler handler,
                             boolean fromLayoutInflater) {
        Typeface typeface;
        if (fontFamily instanceof n.e_2.d_2) {
            final n.e_2.d_2 providerFamily = (n.e_2.d_2) fontFamily;
            // Prefer an installed system font with the requested family name
            final Typeface systemTypeface = g(providerFamily.c());
            // A matching system font is returned directly and never stored in b.
            if (systemTypeface != null) {
                if (fontCallback != null) {
                    fontCallback.b(systemTypeface, handler);
                }
                return systemTypeface;
            }
            // From the inflater, the fetch blocks when the family's a() is 0. Otherwise it blocks
            // only when there is no callback. A timeout is passed only from the inflater; -1 is
            // used otherwise.
            final boolean isBlockingFetch = fromLayoutInflater
                    ? providerFamily.a() == 0
                    : fontCallback == null;
            final int timeout = fromLayoutInflater
                    ? providerFamily.d()
                    : -1;
            final Handler newHandler = n.h_2.d_2.c(handler);
            final a_2 callback = new a_2(fontCallback);
            typeface = t.f_2.a(context,
                    providerFamily.b(), style, isBlockingFetch, timeout, newHandler, callback);
        } else {
            typeface = a.a(
                    context, (n.e_2.b_2) fontFamily, resources, style);
            if (fontCallback != null) {
                if (typeface != null) {
                    fontCallback.b(typeface, handler);
                } else {
                    // A null typeface is reported to the callback with reason -3.
                    fontCallback.a(-3, handler);
                }
            }
        }
        // Only non-null results are stored. For example, package "app", id 42 and style 1 give the
        // key "app-42-1".
        if (typeface != null) {
            b.f(e(resources, id, style), typeface);
        }
        return typeface;
    }

    public static Typeface d(Context context, Resources resources, int id,
                             String path, int style) {
        Typeface typeface = a.d(context, resources, id, path, style);
        if (typeface != null) {
            String key = e(resources, id, style);
            b.f(key, typeface);
        }
        return typeface;
    }

    private static String e(Resources resources, int id, int style) {
        return resources.getResourcePackageName(id) + "-" + id + "-" + style;
    }

    /**
     * Reads back a typeface stored by c or d under the same key.
     */
    public static Typeface f(Resources resources, int id, int style) {
        return b.d(e(resources, id, style));
    }

    /**
     * Retrieve typeface if System contains required family. Returns null if there proper family
     * isn't found.
     */
    private static Typeface g(String family) {
        if (family == null || family.isEmpty()) {
            return null;
        }
        final Typeface systemTypeface = Typeface.create(family, Typeface.NORMAL);
        final Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        // Now check that returned family isn't the default typeface.
        return (systemTypeface == null || systemTypeface.equals(defaultTypeface))
                ? null : systemTypeface;
    }

    /**
     * Forwards fetch results to the callback, doing nothing when the callback is null.
     */
    public static class a_2 extends t.f_2.c_2 {
        private n.h_2.d_2 a;

        public a_2(n.h_2.d_2 callback) {
            this.a = callback;
        }

        @Override
        public void a(int reason) {
            if (a != null) {
                a.d(reason);
            }
        }

        @Override
        public void b(Typeface typeface) {
            if (a != null) {
                a.e(typeface);
            }
        }
    }
}
