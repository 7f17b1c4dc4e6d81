/*
 * When any dialog button is clicked, opens the Google Play page for the photomix app with a view
 * intent.
 */
package strand.app.camera_mini;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenPhotomixStoreListener implements DialogInterface.OnClickListener 
{
	@Override
	public final void onClick (final DialogInterface dialog, final int which)
	{
		final Uri uri = Uri.parse ("https://play.google.com/store/apps/details?id=strand.app.photomix_2");
		final Intent intent = new Intent (Intent.ACTION_VIEW, uri);
		// Uses the activity held statically in MiniCameraUtils, so it must be set before the
		// click.
		MiniCameraUtils.activity.startActivity (intent);
	}
}
