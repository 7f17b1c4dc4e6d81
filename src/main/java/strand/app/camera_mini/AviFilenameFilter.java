/*
 * Accepts only file names ending in ".avi"; the directory is ignored.
 */
package strand.app.camera_mini;

import java.io.File;
import java.io.FilenameFilter;

final class AviFilenameFilter implements FilenameFilter
{
	@Override
	public final boolean accept (final File directory, final String filename) 
	{
		// Case-sensitive, so "CLIP.AVI" is rejected.
		if (filename.endsWith (".avi"))
			return true;
		return false;
	}
}
