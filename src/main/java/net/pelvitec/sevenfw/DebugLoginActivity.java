/*
 * Debug login screen that shows the connection environment and the app and portal versions, then
 * launches MainActivity with a debug ID that is typed or picked from earlier ones. IDs persist in
 * the "debug_id" preferences: key "debug_id" holds the last ID and "debug_id_list" a comma-joined
 * history that fills the spinner. Both start buttons go through saveDebugId (except the empty-ID
 * dialog path) and then startMainActivity. That method copies the checkbox states into native
 * flags and Debug.removeSurface, forwards this activity's extras and finishes.
 */
package net.pelvitec.sevenfw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import jp.sammynet.next.ort.a0159.R;

public class DebugLoginActivity extends Activity {
	private String getSavedDebugId() {
		SharedPreferences pref = this.getSharedPreferences("debug_id",
				Context.MODE_PRIVATE);
		return pref.getString("debug_id", "");
	}

	/**
	 * Splitting an empty string yields one empty element, which is why callers test idList[0]
	 * against "". Trailing empty entries are dropped, so "x,y," reads back as [x, y].
	 */
	private String[] getSavedDebugIdList() {
		SharedPreferences pref = this.getSharedPreferences("debug_id",
				Context.MODE_PRIVATE);
		return pref.getString("debug_id_list", "").split(",");
	}

	/**
	 * Returns "" when the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		String version = "";
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Rebuilds the history by copying every entry plus a trailing comma and appending the ID only
	 * if it is new. From empty, saving "x" stores "x", and then saving "y" stores "x,y". Saving
	 * "x" again stores "x,y,", whose trailing comma split later drops. Saving "" appends nothing
	 * visible, and onCreate skips empty entries.
	 */
	private void saveDebugId(String id) {
		SharedPreferences pref = this.getSharedPreferences("debug_id",
				Context.MODE_PRIVATE);
		pref.edit().putString("debug_id", id).commit();
		String[] idList = getSavedDebugIdList();
		StringBuilder sb = new StringBuilder();
		if (!idList[0].equals("")) {
			boolean isNewId = true;
			for (String key : idList) {
				if (id.equals(key)) {
					isNewId = false;
				}
				sb.append(key + ",");
			}
			if (isNewId) {
				sb.append(id);
			}
		} else {
			sb.append(id);
		}
		pref.edit().putString("debug_id_list", sb.toString()).commit();
	}

	/**
	 * The soft keyboard is hidden through editText1's window token before leaving. The checkbox
	 * states are read at the moment of launch, not when they are toggled.
	 */
	private void startMainActivity(String id, boolean noPortalFlg) {
		InputMethodManager imm = (InputMethodManager) getApplicationContext()
				.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.editText1)
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("flag", noPortalFlg);
		intent.putExtra("xwalk", false);
		
		//デバッグフラグをセット
		sevenActivity.nativeDebugNoPFLoginFlag(noPortalFlg);

		intent.putExtra("memory", ((CheckBox) findViewById(R.id.show_memory)).isChecked());
		nativeSetDebugConnectCheckFlag(((CheckBox) findViewById(R.id.connect_error_ignored)).isChecked());
		nativeSetDebugDrawMenuNativeFlag(((CheckBox) findViewById(R.id.check_draw_menu_native)).isChecked());
		Debug.removeSurface = ((CheckBox) findViewById(R.id.check_remove_surface)).isChecked();
		nativeSetUseBatteryLevelFlag(((CheckBox) findViewById(R.id.check_use_battery_level)).isChecked());
		nativeSetUseStoreSaveFlag(((CheckBox) findViewById(R.id.check_use_store_save_data)).isChecked());

		// Copied after the extras above, so an incoming extra with the same key, such as "id" or
		// "flag", replaces the value set here.
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		// Finishing removes this screen, so Back from MainActivity does not return to it.
		finish();
	}
    /**
     * startMainActivity passes the checkbox states to these setters, and nativeUseNative gives the
     * draw-menu-native checkbox its starting state in onCreate.
     */
    public static native void nativeSetDebugDrawMenuNativeFlag(boolean isCheked);
    public static native void nativeSetDebugConnectCheckFlag(boolean isCheked);
    public static native void nativeSetUseBatteryLevelFlag(boolean isCheked);
    public static native void nativeSetUseStoreSaveFlag(boolean isCheked);
	public static native boolean nativeUseNative();
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.title_layout);

		if (Debug.FORCE_APP_CONNECT) {
			// INVISIBLE keeps the button's space in the layout while removing the start path that
			// uses an empty ID.
			findViewById(R.id.button2).setVisibility(View.INVISIBLE);
		}
		TextView envNameText = findViewById(R.id.envName);
        // Only values 0 to 4 are mapped. Any other value leaves the label as laid out.
        switch (Debug.CONNECT_ENV) {
        case 0:
            envNameText.setText("商用");
            envNameText.setTextColor(Color.RED);
            break;
            
        case 1:
            envNameText.setText("ステージング");
            envNameText.setTextColor(Color.BLUE);
            break;
            
        case 2:
            envNameText.setText("開発");
            envNameText.setTextColor(Color.BLACK);
            break;
            
        case 3:
            envNameText.setText("審査");
            envNameText.setTextColor(Color.MAGENTA);
            break;
            
        case 4:
            envNameText.setText("ローカル");
            envNameText.setTextColor(Color.BLACK);
            break;
        }
		
		TextView versionText = findViewById(R.id.versionName);
		String buildVersion = getVersionName(this);
		versionText.setText("Ver:" + buildVersion);
		versionText.setVisibility(View.VISIBLE);

		TextView portalVersionText = findViewById(R.id.portalVersion);
		// If PORTAL_VERSION was never assigned, string concatenation shows "PortalVer:null".
		portalVersionText.setText("PortalVer:" + Debug.PORTAL_VERSION);
		portalVersionText.setVisibility(View.VISIBLE);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = findViewById(R.id.spinner1);
		String[] idList = getSavedDebugIdList();
		if (!idList[0].equals("")) {
			for (String id : idList) {
				// Skips empty entries, such as the one saveDebugId("") leaves behind.
				if (!id.equals("")) {
					adapter.add(id);
				}
			}
		}
		spinner.setAdapter(adapter);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView parent, View view,
						int position, long id) {
					// Picking an entry overwrites whatever was typed in editText1.
					String item = (String) parent.getSelectedItem();
					((EditText)findViewById(R.id.editText1)).setText(item);
				}
				@Override
				public void onNothingSelected(AdapterView parent) { }
		});

		String savedId = getSavedDebugId();
		if (!savedId.equals("")) {
			// saveDebugId always adds the ID to the history, so a non-empty saved ID has a
			// position in the adapter.
			spinner.setSelection(adapter.getPosition(savedId));
			EditText editText = findViewById(R.id.editText1);
			editText.setText(savedId);
		}

		findViewById(R.id.button2)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
				        Debug.Logger.info("sevenActivity", "Start_PFID");
				        // Stores "" as the last ID, so the field starts empty on the next launch.
				        saveDebugId(""); // データ保存
						startMainActivity("", false);
					}
				});

		findViewById(R.id.button3)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
				        Debug.Logger.info("sevenActivity", "Start_NoPFLogin");
						String noPortalId = ((EditText) findViewById(R.id.editText1)).getText()
								.toString().replaceAll(" ", "").replaceAll("　", "");
						if (Debug.CONNECT_ENV == 4) {
							// In environment 4 the typed text is ignored, so the empty-ID warning
							// never appears there.
							noPortalId = "Local";
						} 
						if (!noPortalId.equals("")) {
				            saveDebugId(noPortalId); // データ保存
							startMainActivity(noPortalId, true);
						} else {
							// With an empty ID, nothing is saved. OK starts with "" and the
							// no-portal flag set, Cancel leaves the screen as it is, and
							// setCancelable(false) lets only these buttons close the dialog.
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									DebugLoginActivity.this); 
							alertDialogBuilder.setTitle("WARNING!");
							alertDialogBuilder
									.setMessage("IDが未確定ではありませんか？\nこのまま空のIDで進む場合はOKを押してください");
							alertDialogBuilder.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int whichButton) { 
											startMainActivity("", true);
										}
									});
							alertDialogBuilder.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int whichButton) { 
										}
									});
							alertDialogBuilder.setCancelable(false); 
							AlertDialog alertDialog = alertDialogBuilder.create(); 
							alertDialog.show();
						}
					}
				});

		CheckBox checkbox = findViewById(R.id.check_draw_menu_native);
		// The native side decides the initial state, and the user can still change it before
		// startMainActivity reads it.
		checkbox.setChecked(nativeUseNative());

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//XWalk有効/無効
		CheckBox xwalkCheck = findViewById(R.id.enable_xwalk);
		//無条件無効
		xwalkCheck.setChecked(false);
		
		CheckBox batteryCheck = findViewById(R.id.check_use_battery_level);
		// The code only ever clears this box. When the debug flag is set, the box keeps its layout
		// state.
		if (!SevenApplication.getDebugFlag()) {
			batteryCheck.setChecked(false);
		}

		CheckBox storeSaveCheck = findViewById(R.id.check_use_store_save_data);
		// As above, the store-save box is only cleared when the portal flag is off and is
		// otherwise left as laid out.
		if (!SevenApplication.getPortalFlag()) {
			storeSaveCheck.setChecked(false);
		}

	}
}
