/*
 * When any dialog button is clicked, opens the Google Play page for the pro camera app with a view
 * intent.
 */
package strand.app.camera_mini;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenProStoreListener implements DialogInterface.OnClickListener 
{
	@Override
	public final void onClick (final DialogInterface dialog, final int which)
	{
		final Uri uri = Uri.parse ("https://play.google.com/store/apps/details?id=strand.app.camera_mini_pro");
		final Intent intent = new Intent (Intent.ACTION_VIEW, uri);
		// Uses the activity held statically in MiniCameraUtils, so it must be set before the
		// click.
		MiniCameraUtils.activity.startActivity (intent);
	}
}
