package q7;

import com.sylatra.R;

/**
 * String resource ids of the texts ServerException.fromXml shows for server error codes: one per
 * known code, and j, the prefix put before an unknown code.
 */
public final class c_2 {
    public static final int c = R.string.server_error_code_311;
    public static final int f = R.string.server_error_code_308;
    public static final int g = R.string.server_error_code_303;
    public static final int h = R.string.server_error_code_200;
    public static final int i = R.string.server_error_code_302;
    public static final int j = R.string.server_error_code_prefix;
    public static final int k = R.string.server_error_code_405;

    private c_2() {
    }
}
