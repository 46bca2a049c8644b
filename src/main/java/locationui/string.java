package locationui;

import com.sylatra.R;

/**
 * String resource ids of LocationTracker's GPS prompt and its failure toast.
 */
public final class string {
    public static final int prompt_enable_gps = R.string.location_prompt_enable_gps;
    public static final int button_settings = R.string.location_button_settings;
    public static final int button_cancel = R.string.location_button_cancel;
    public static final int toast_location_settings = R.string.location_toast_location_settings;

    private string() {
    }
}
