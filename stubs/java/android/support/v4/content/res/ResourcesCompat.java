// Stand-in for ResourcesCompat of the Android Support Library v4 (not served): the one method
// ShowcaseView 5.4.3 calls.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {

	private ResourcesCompat() {
	}

	public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
		return res.getDrawable(id, theme);
	}
}
