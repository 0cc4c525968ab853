package fenvoria.ad.ptune;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Completes Robolectric, the host here: its Activity.getCurrentFocus answers only what a test
 * set, so here it answers the window's focused view, as Android does.
 */
@Implements(Activity.class)
public class ShadowFocusActivity extends ShadowActivity {
	/**
	 * Robolectric fills this with the activity that the shadow stands in for.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected View getCurrentFocus() {
		// Lets tests check which field took focus, for example after a refused save.
		return activity.getWindow().getCurrentFocus();
	}
}
