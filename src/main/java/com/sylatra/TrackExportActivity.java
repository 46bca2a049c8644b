/*
 * Asks the user where to save a file by launching the system create-document picker with the MIME
 * type and title given in the starting intent. It then hands the chosen URI back to the caller
 * together with the original file and MIME extras.
 */
package com.sylatra;

import android.content.Intent;
import android.os.Bundle;

public class TrackExportActivity extends BaseActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 53: {
                // Only a confirmed choice sets a result, carrying write permission on the URI; a
                // cancel just finishes, and the caller sees RESULT_CANCELED.
                if (resultCode == RESULT_OK && data != null) {
                    Intent intent = new Intent();
                    intent.setData(data.getData());
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra("file", getIntent().getStringExtra("file"));
                    intent.putExtra("mime", getIntent().getStringExtra("mime"));
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("TrackExportActivity");

        super.onCreate(savedInstanceState);
        // Launching only on a fresh start keeps a recreated activity from opening a second picker
        // while the first result is still pending under request code 53.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(getIntent().getStringExtra("mime"))
                    .putExtra(Intent.EXTRA_TITLE, getIntent().getStringExtra("title")), 53);
        }
    }
}
