package chat.ccsdk.com.chat.constants;

import android.os.Environment;

import java.io.File;

/**
 * The path is fixed when this class loads, from the external storage root at that time.
 */
public class ChatConstants {

    /**
     * Folder for pictures taken with the camera.
     */
    public static final String CAMERA_DIR = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "ccchat" + File.separator + "camera";
}
