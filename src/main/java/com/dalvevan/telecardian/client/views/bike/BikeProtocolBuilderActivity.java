/*
 * Lets the user build a bike exercise protocol: a spinner picks one of three pattern kinds, and
 * each kind is shown by its own PatternFragment in the container, while the submaximal pulse field
 * drives the percent field and the graph. Launch extras seed the pulse, the kind and a JSON
 * protocol string. A loader reads the first patient row, and that row's age, gender, height and
 * weight feed the fragment and the pulse formulas based on 220 minus age. Menu actions load or
 * save named protocols through BikeProtocolListDialog and onHelperResult, or return pulse, kind
 * and JSON to the caller with RESULT_OK. The pattern field is set only by selectKind, and save and
 * take both read it.
 */
package com.dalvevan.telecardian.client.views.bike;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.bike.BikeProtocolPattern;
import com.dalvevan.telecardian.client.controllers.db.ArchiveProvider;
import com.dalvevan.telecardian.client.models.bike.BikeParameters;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.IntFieldValidator;
import com.dalvevan.telecardian.client.utils.PreferenceBikeParameterList;
import com.dalvevan.telecardian.client.utils.SimpleTextWatcher;
import com.dalvevan.telecardian.client.utils.TextValidator;
import com.dalvevan.telecardian.client.views.BaseActivity;
import com.dalvevan.utils.BaseDialogFragment;
import com.dalvevan.utils.FileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BikeProtocolBuilderActivity extends BaseActivity implements BaseDialogFragment.ResultListener {

	private Spinner kindSpinner;
	private BikeGraphView graphView;
	private EditText submaxPulseEdit;
	/**
	 * Patient values come from the loader and stay 0 until it delivers a row, so the age-based
	 * formulas use 220 as their base until then.
	 */
	private int patientHeight;
	private int patientWeight;
	private int patientAge;
	private int patientGender;
	/**
	 * Field validators that hasValidationErrors checks together with the current fragment.
	 */
	private final ArrayList<TextValidator> validators = new ArrayList<>();
	/**
	 * Pattern of the fragment last created by selectKind; save and take serialize it with toJson.
	 */
	private BikeProtocolPattern pattern;
	/**
	 * Attached to each new pattern so that any change to it redraws the graph.
	 */
	private final BikeProtocolPattern.OnChangeListener changeListener = new BikeProtocolPattern.OnChangeListener() {
		@Override
		public void onChanged() {
			graphView.invalidate();
		}
	};

	/**
	 * Set when the patient editor returns RESULT_OK; the next loader delivery clears it and
	 * reapplies the default pulse and fragment defaults.
	 */
	private boolean patientEdited;
	/**
	 * JSON protocol from the launch extras or from a loaded protocol, restored into the pattern
	 * only for the kind at selectedIndex.
	 */
	private String protocolString;
	/**
	 * Spinner position of the kind that protocolString belongs to, or -1 if that kind is not in
	 * the resource array.
	 */
	private int selectedIndex;

	/**
	 * Maps a protocol kind id to its spinner position by a linear scan of the
	 * bike_protocol_kinds_id array and returns -1 when the id is absent; the finally block
	 * recycles the array even on the early return.
	 */
	private int findKindIndex(int kind) {
		TypedArray typedArray = getResources().obtainTypedArray(R.array.bike_protocol_kinds_id);
		try {
			for (int i = 0; i < typedArray.length(); i++) {
				if (typedArray.getInt(i, -1) == kind)
					return i;
			}
		} finally {
			typedArray.recycle();
		}

		return -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.p_bike_protocol_builder);

		kindSpinner = (Spinner) findViewById(R.id.protocol_builder_kind_spinner);
		// Each spinner selection swaps in the matching pattern fragment.
		kindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectKind(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		graphView = (BikeGraphView) findViewById(R.id.protocol_builder_graph);

		final EditText percentEdit = (EditText) findViewById(R.id.protocol_builder_pulse_percent_edit);
		submaxPulseEdit = (EditText) findViewById(R.id.protocol_builder_submax_pulse_edit);
		// Percent is taken of 220 minus age: age 40 with pulse 144 gives 144*100/180 = 80, shown
		// as "80%". The graph's max pulse follows the field on every edit.
		submaxPulseEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int maxHr = FileUtils.parseInt(submaxPulseEdit.getText().toString());
				int percent = Math.round(maxHr * 100f / (220 - patientAge));
				percentEdit.setText(String.format(Locale.ROOT, "%d%%", percent));
				graphView.setMaxPulse(maxHr);
			}
		});


		ImageButton pulseButton = (ImageButton) findViewById(R.id.protocol_builder_pulse_button);
		// The preset popup writes into the pulse field, which fires the watchers above.
		pulseButton.setOnClickListener(v -> showPresetMenu((ImageButton) v, submaxPulseEdit));

		// Bounds 100 and 180 go to the validator, which is also registered as a text watcher and
		// kept for hasValidationErrors.
		IntFieldValidator m = new IntFieldValidator(submaxPulseEdit, this, 100, 180);
		validators.add(m);
		submaxPulseEdit.addTextChangedListener(m);

		Bundle bundle = getIntent().getExtras();
		// Without extras no kind is preselected and the patient loader is never started.
		if (bundle == null)
			return;

		int submaxPulse = bundle.getInt("SUBMAX_PULSE");
		int kind = bundle.getInt("PROTOCOL_KIND");
		protocolString = bundle.getString("PROTOCOL_STRING");

		// Setting the text fires the watchers, so the percent field and the graph update at once.
		submaxPulseEdit.setText(FileUtils.formatInt(submaxPulse));

		selectedIndex = findKindIndex(kind);
		// setSelection leads to onItemSelected and selectKind; because selectedIndex equals that
		// position, protocolString is restored into the new pattern.
		if (selectedIndex >= 0) {
			kindSpinner.setSelection(selectedIndex);
		}

		// Loader 1 queries the patient URI; only the first row of the result is used.
		getLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public android.content.Loader<Cursor> onCreateLoader(int index, Bundle args) {
				if (index == 1) {
					String[] projection = new String[] {
							"_id",
							"birth_date",
							"gender",
							"height",
							"weight",
					};

					return new CursorLoader(BikeProtocolBuilderActivity.this, Archive.Defaults.CONTENT_PATIENT_URI, projection, null, null, null);
				}

				return null;
			}

			@Override
			public void onLoadFinished(android.content.Loader<Cursor> loader, Cursor cursor) {
				if (loader.getId() == 1) {
					// With no patient row every value resets to 0 and the info button gets no
					// click listener.
					if (cursor == null || !cursor.moveToFirst()) {
						patientHeight = 0;
						patientWeight = 0;
						patientAge = 0;
						patientGender = 0;
					} else {
						final int id = cursor.getInt(cursor.getColumnIndex("_id"));
						((ImageButton) findViewById(R.id.protocol_builder_info_button)).setOnClickListener(v -> openPatientEditor(id, v));

						patientHeight = cursor.getInt(cursor.getColumnIndex("height"));
						patientWeight = cursor.getInt(cursor.getColumnIndex("weight"));
						Date birthDate = ArchiveProvider.parseDate(cursor.getString(cursor.getColumnIndex("birth_date")));
						// Age is the whole number of years from the stored birth date to now.
						patientAge = FileUtils.yearsBetween(birthDate, new Date());
						patientGender = cursor.getInt(cursor.getColumnIndex("gender"));
					}

					TextView textView = (TextView) findViewById(R.id.protocol_builder_height_edit);
					if (textView != null)
						textView.setText(FileUtils.formatInt(patientHeight));
					textView = (TextView) findViewById(R.id.protocol_builder_weight_edit);
					if (textView != null)
						textView.setText(FileUtils.formatInt(patientWeight));

					// Pushes the new patient values into the fragment in the container, if it is a
					// PatternFragment.
					updatePatternParams();

					// Defaults are recomputed only after an edit, so a plain reload keeps the
					// pulse the user typed.
					if (patientEdited) {
						patientEdited = false;
						applyDefaultPulse();
					}

				}
			}

			@Override
			public void onLoaderReset(android.content.Loader<Cursor> loader) {

			}

			// Opens the patient editor with request code 1, which onActivityResult checks.
			private void openPatientEditor(int id, View view) {
				Uri entryUri = ContentUris.withAppendedId(Archive.Patients.CONTENT_URI, id);
				startActivityForResult(new Intent(Intent.ACTION_EDIT, entryUri), 1);
			}

		});

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.m_bike_protocol_builder, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_load) {
			// ACTION_PICK makes the dialog hide its name field and save button, so it can only
			// pick.
			BikeProtocolListDialog dialog = new BikeProtocolListDialog();
			Bundle args = new Bundle();
			// Request codes 1 (load) and 2 (save) select the branch in onHelperResult.
			args.putInt("REQUEST_CODE", 1);
			args.putString("ACTION", Intent.ACTION_PICK);
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "BikeProtocolListDialog");
			return true;

		} else if (id == R.id.action_save) {
			// On errors the item is still consumed and no dialog opens.
			if (hasValidationErrors())
				return true;

			BikeProtocolListDialog dialog = new BikeProtocolListDialog();
			Bundle args = new Bundle();
			args.putInt("REQUEST_CODE", 2);
			args.putString("ACTION", Intent.ACTION_INSERT_OR_EDIT);
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "BikeProtocolListDialog");
			return true;

		} else if (id == R.id.action_take) {
			if (hasValidationErrors())
				return true;

			// The result carries the same three extras that onCreate reads, so the caller can
			// reopen this screen with the returned protocol.
			int submaxPulse = FileUtils.parseInt(submaxPulseEdit.getText().toString());
			int kind = pattern.getPatternType();
			String protocol = pattern.toJson();
			Bundle args = new Bundle();
			args.putInt("SUBMAX_PULSE", submaxPulse);
			args.putInt("PROTOCOL_KIND", kind);
			args.putString("PROTOCOL_STRING", protocol);

			Intent intent = new Intent();
			intent.putExtras(args);

			setResult(RESULT_OK, intent);
			finish();

			return true;

		} else if (id == R.id.action_default) {
			applyDefaultPulse();

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onHelperResult(int requestCode, int resultCode, Intent result) {
		// Both branches use the "protocol_list" preference store, the same store that the dialog
		// lists.
		switch (requestCode) {
			case 1: {
				if (resultCode == Activity.RESULT_OK) {
					Bundle args = result.getExtras();
					if (args != null) {
						String name = args.getString("PROTOCOL_NAME");
						PreferenceBikeParameterList protocolStore = new PreferenceBikeParameterList(this, "protocol_list");
						BikeParameters bp = protocolStore.get(name);
						applyParameters(bp);

					}
				}
			}
			break;

			case 2: {
				if (resultCode == Activity.RESULT_OK) {
					Bundle args = result.getExtras();
					if (args != null) {
						String name = args.getString("PROTOCOL_NAME");
						PreferenceBikeParameterList protocolStore = new PreferenceBikeParameterList(this, "protocol_list");
						// Stores a snapshot of the current pulse and pattern under the chosen
						// name.
						BikeParameters bp = buildParameters();
						protocolStore.put(name, bp);
					}
				}
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the patient was edited, recalculate the defaults once the patient is reloaded
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			patientEdited = true;
		}
	}

	/**
	 * Packs the same three values as the take action into BikeParameters for the store.
	 */
	private BikeParameters buildParameters() {
		int submaxPulse = FileUtils.parseInt(submaxPulseEdit.getText().toString());
		BikeParameters bp = new BikeParameters();
		bp.submaxPulse = submaxPulse;
		bp.protocolKind = pattern.getPatternType();
		bp.protocolString = pattern.toJson();
		return bp;
	}

	/**
	 * Returns true if any field validator, or the current fragment when it is a
	 * FileUtils.Validatable, reports an error; save and take then stop.
	 */
	private boolean hasValidationErrors() {
		boolean result = false;
		for (TextValidator val : validators) {
			result = result || val.validate();
		}

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.protocol_builder_container);
		if (fragment instanceof FileUtils.Validatable) {
			result = result || ((FileUtils.Validatable) fragment).hasErrors();
		}
		return result;
	}

	private void showPresetMenu(ImageButton v, EditText destEdit) {
		PopupMenu popupMenu = new PopupMenu(BikeProtocolBuilderActivity.this, v);
		popupMenu.getMenuInflater().inflate(R.menu.bike_protocol_pulse_preset, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(item -> onPulsePresetSelected(item, destEdit));
		popupMenu.show();
	}

	/**
	 * Each preset sets the pulse to a rounded fraction of 220 minus age: age 40 gives 108, 126,
	 * 144 or 162 for 0.6, 0.7, 0.8 and 0.9. Returning true consumes the click.
	 */
	private boolean onPulsePresetSelected(MenuItem item, EditText destEdit) {
		switch (item.getItemId()) {
			case R.id.preset_pulse_100:
				destEdit.setText(FileUtils.formatInt(Math.round((220 - patientAge) * 0.6f)));
				break;
			case R.id.preset_pulse_90:
				destEdit.setText(FileUtils.formatInt(Math.round((220 - patientAge) * 0.7f)));
				break;
			case R.id.preset_pulse_80:
				destEdit.setText(FileUtils.formatInt(Math.round((220 - patientAge) * 0.8f)));
				break;
			case R.id.preset_pulse_70:
				destEdit.setText(FileUtils.formatInt(Math.round((220 - patientAge) * 0.9f)));
				break;
		}

		return true;
	}

	/**
	 * The cast truncates 80% of 220 minus age: age 41 gives 179*0.8 = 143.2, so 143. The fragment
	 * in the container then applies its own defaults.
	 */
	private void applyDefaultPulse() {
		// установить нагрузку в соответствии с рекомендациями
		submaxPulseEdit.setText(FileUtils.formatInt((int) ((220 - patientAge) * 0.8f)));
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.protocol_builder_container);
		if (fragment instanceof PatternFragment) {
			((PatternFragment) fragment).applyDefaults();
		}
	}

	/**
	 * protocolString and selectedIndex are set first so that selectKind restores the loaded JSON.
	 * selectKind is also called directly because setSelection on a position that is already
	 * selected does not call onItemSelected.
	 */
	private void applyParameters(BikeParameters bp) {
		if (bp == null)
			return;

		protocolString = bp.protocolString;
		submaxPulseEdit.setText(FileUtils.formatInt(bp.submaxPulse));
		selectedIndex = findKindIndex(bp.protocolKind);
		if (selectedIndex >= 0) {
			kindSpinner.setSelection(selectedIndex);
			selectKind(selectedIndex);
		}
	}
	private void updatePatternParams() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.protocol_builder_container);
		if (fragment instanceof PatternFragment) {
			((PatternFragment) fragment).setTimeValue(patientAge, patientGender, patientHeight, patientWeight);
		}
	}

	/**
	 * Builds a fresh fragment for the position (0 stepped, 1 linear, anything else constant) and
	 * takes its pattern, restoring protocolString only when the position equals selectedIndex. It
	 * then passes the patient values, gives the load list to the graph and attaches changeListener
	 * before replacing the container. Choosing another kind therefore starts from that fragment's
	 * own pattern.
	 */
	void selectKind(int position) {
		PatternFragment patternFragment;
		String fragmentTag;

		switch (position) {
			case 0: {
				patternFragment = LoadSteppedPatternFragment.newInstance();
				fragmentTag = LoadSteppedPatternFragment.TAG;
			}
			break;
			case 1: {
				patternFragment = LoadLinearPatternFragment.newInstance();
				fragmentTag = LoadLinearPatternFragment.TAG;
			}
			break;
			default:
			case 2: {
				patternFragment = LoadConstantPatternFragment.newInstance();
				fragmentTag = LoadConstantPatternFragment.TAG;
			}
			break;
		}

		pattern = patternFragment.getPattern();
		if (selectedIndex == position) {
			pattern.fromJson(protocolString);
		}

		patternFragment.setTimeValue(patientAge, patientGender, patientHeight, patientWeight);
		graphView.setDestPower(pattern.getLoadList());
		pattern.setOnChangeListener(changeListener);

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.protocol_builder_container, patternFragment, fragmentTag)
				.commit();
	}


}
