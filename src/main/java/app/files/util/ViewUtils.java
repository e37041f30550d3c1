/*
 * Static helpers for views. Pixel sizes use the system display density rather than the density of
 * a given context. getMimeType asks the content resolver for content uris and otherwise maps the
 * uri's file extension. getViewerIcon uses that type to find activities that can view the uri.
 */
package app.files.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import java.util.List;

public final class ViewUtils {

    public static float dpToPx(float dp) {
        // Adding 0.5 rounds when the caller truncates the result: 3 dp at density 2.625 is 7.875,
        // plus 0.5 gives 8.375, which a cast turns into 8.
        return (float) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * This uses the same rounding as the float version but truncates here.
     */
    public static int dpToPx(int dp) {
        return Float.valueOf(dp * Resources.getSystem().getDisplayMetrics().density + 0.5f).intValue();
    }

    /**
     * Estimates the pixels scrolled by assuming every row is as tall as the first visible one.
     * With first visible position 3, row height 100, top -20 and padding 8, the result is 328. It
     * returns -1 when the list has no children.
     */
    public static int getListScrollOffset(ListView mList) {
        View v = mList.getChildAt(0);
        if(v == null) return -1;
        int offset = (mList.getFirstVisiblePosition()*v.getHeight()) - (v.getTop()) + mList.getPaddingTop();
        return offset;
    }

    public static String getMimeType(Context context, Uri uri) {
        String mimeType;
        // Content uris get their type from the resolver. Other schemes fall back to the extension
        // found in the uri string, lowercased before the lookup.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // When the service is null, nothing happens.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Returns the icon of the first activity able to view the given uri, or null if none.
    public static Drawable getViewerIcon(Context context, Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        // The intent carries the type from getMimeType, so the matching activities depend on that
        // type as well as on the uri.
        view.setDataAndType(uri, ViewUtils.getMimeType(context, uri));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(view, 0);

        for (ResolveInfo app : apps) {
            return app.loadIcon(pm);
        }
        return null;
    }
}
