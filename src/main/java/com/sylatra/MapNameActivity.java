/*
 * Lets the user enter a map's name and description and returns them to the caller as the activity
 * result. The intent extras pick the button labels, pre-fill the fields and give an optional
 * thumbnail file. For online maps with both corner locations given, a background task looks up an
 * area name and fills it in if the name field is still empty. OK returns the name, the description
 * and, when present, the map id; a blank name keeps the screen open with a warning.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class MapNameActivity extends BaseActivity {
	private String mapId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SylatraLog.logScreenCreate("MapNameActivity");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_name);

		ActivityUtils.ignoreActivity(this);

		// The id is kept so onOkClicked can send it back unchanged.
		mapId = getIntent().getStringExtra("id");
		final String name = getIntent().getStringExtra("name");
		final String descr = getIntent().getStringExtra("descr");
		final String thumbFileName = getIntent().getStringExtra("thumb-file");
		// A missing "new" extra counts as a new map.
		final boolean isNew = getIntent().getBooleanExtra("new", true);
		final boolean isOnline = getIntent().getBooleanExtra("online", false);
		
		Button ok = (Button) findViewById(R.id.ok);
		// New online maps download, other new maps are created, and existing maps are saved.
		if (isNew) 
			if(isOnline)
				ok.setText(R.string.btn_download_map);
			else
				ok.setText(R.string.btn_create_map);
		else ok.setText(R.string.btn_save);
		Button cancel = (Button) findViewById(R.id.cancel);
		// Cancel is offered only when editing an existing map.
		cancel.setVisibility(isNew ? View.GONE : View.VISIBLE);
		ImageView thumb = (ImageView) findViewById(R.id.thumb);
		
		// The thumbnail is hidden when no file name is given or the file does not exist.
		if(thumbFileName != null && new File(thumbFileName).exists())
		{
			thumb.setImageDrawable(Drawable.createFromPath(thumbFileName));
		}
		else
		{
			thumb.setVisibility(View.GONE);
		}

		if (!isNew) {
			ok.setTextSize(16);
			cancel.setTextSize(16);
		}
		final EditText nameEdit = (EditText) findViewById(R.id.name);
		nameEdit.setText(name);
		nameEdit.requestFocus();
		
		final EditText descriptionEdit = (EditText) findViewById(R.id.description);
		descriptionEdit.setText(descr);
		
		ok.setOnClickListener(v -> onOkClicked(ok, nameEdit, descriptionEdit, v));			
		cancel.setOnClickListener(v -> onCancelClicked(v));
		
		if(isOnline) {
			// Both corners are needed; if either is missing the name lookup is skipped.
			Location minGeo = getIntent().getParcelableExtra("location_min");
			Location maxGeo = getIntent().getParcelableExtra("location_max");
			if(minGeo != null && maxGeo != null) {
				AsyncTaskRunner.execute(new LocationNameTask(this, minGeo, maxGeo), new Void[0]);
			}
		}
	}

	// looks up a name for the map area and fills it in if the user has not typed one
	private static class LocationNameTask extends AsyncProgressTask {
		private final Location minLocation;
		private final Location maxLocation;

		LocationNameTask(MapNameActivity activity, Location minLocation, Location maxLocation) {
			super(activity);
			this.minLocation = minLocation;
			this.maxLocation = maxLocation;
		}

		@Override
		protected void onResult(Activity activity, Object result) {
			applyName((MapNameActivity) activity, (String) result);
		}

		/**
		 * Empty results are ignored, and a name the user already typed is never overwritten.
		 */
		protected void applyName(MapNameActivity activity, String result) {
			if (!TextUtils.isEmpty(result)) {
				EditText nameEdit = activity.findViewById(R.id.name);
				if (TextUtils.isEmpty(nameEdit.getText().toString()))
					nameEdit.setText(result);
			}
		}

		@Override
		protected String computeResult() {
			// The name is computed from the two corners' latitudes and longitudes through the
			// app-wide context, not the activity.
			return GeoUtils.areaName(AppContext.instance.context, minLocation.getLatitude(), minLocation.getLongitude(), maxLocation.getLatitude(), maxLocation.getLongitude());
		}
	}

	private void onCancelClicked(View v) {
		// Finishes without setting a result.
		finish();
	}

	private void onOkClicked(Button ok, final EditText nameEdit, final EditText descriptionEdit, View v) {
		ok.requestFocus();
		String name = nameEdit.getText().toString();
		// An empty name only shows a warning, and the screen stays open.
		if (name.length() == 0) {
			Toast.makeText(this, R.string.toast_map_name_must_be_specified,
					Toast.LENGTH_LONG).show();
		} else {
			String description = descriptionEdit.getText().toString();

			Intent data = new Intent();
			data.putExtra("name", name);
			data.putExtra("descr", description);
			// The id is added only when one was passed in.
			if (mapId != null)
				data.putExtra("id", mapId);

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before the activity finishes.
			imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

			setResult(RESULT_OK, data);
			finish();
		}
	}
}
