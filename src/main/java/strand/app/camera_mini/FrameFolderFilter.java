package strand.app.camera_mini;

import java.io.File;
import java.io.FilenameFilter;

final class FrameFolderFilter implements FilenameFilter{
    // accepts only folders that contain a first frame file
    @Override
    public
        final boolean accept(File directory, String filename){
        // The path is built from captureDir, so the directory argument has no effect on the check.
        final File dir = new File(MiniCameraUtils.captureDir + "/" + filename);
        if(dir.isDirectory() == false){
            return false;
        }
        if((new File(dir.getPath() + "/1.frm")).exists() == false){
            return false;
        }
        return true;
    }
}
