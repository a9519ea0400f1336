/*
 * Builds a developer test screen at runtime. onCreate loads a layout, and then a series of init
 * methods each append buttons, toggles, text fields and dialog-opening rows to one shared vertical
 * LinearLayout, so their call order is the on-screen order. The controls read and write app-wide
 * INSTANCE singletons and static helpers: FSFlashAirInfoManager, FSSimulatorController,
 * FSUserConfigManager and FSNetworkStateManager. Through them the screen changes the server name,
 * simulator parameters, simulated availability, saved locations and Wi‑Fi state. One network
 * listener field receives scan results only while its toggle has registered it. The activity
 * forwards onPause and onResume to the network state manager.
 */
package jp.co.selletor.android.FlashAir;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.selletor.android.FlashAir.simulator.FSSimulatorController;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.FSNetworkStateManager;

import org.json.JSONObject;

public class FSLabModeActivity extends ActionBarActivity {

	private static final String TAG = FSLabModeActivity.class.getName();
	/**
	 * The container from activity_fslab_mode. Every init method appends to it, so it must be
	 * assigned before any of them run.
	 */
	private LinearLayout _linearLayout;
	
	/**
	 * Same values as ViewGroup.LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT (-2). They are used
	 * as width and height in the addView calls below.
	 */
	private final int MATCH_PARENT = -1;
	private final int WRAP_CONTENT = -2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the soft keyboard hidden on entry even though the screen contains several EditText
		// fields.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_fslab_mode);
		getSupportActionBar().setTitle("Lab mode");

		// Looked up before the init calls below, which all add to it. The order of those calls
		// fixes the order of the sections on screen.
		_linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
		initCrashTesting();
		setServerNameEditor();
		setActivityTranslateButton();
		changeWifiInfo();
		initBaseViewerTesting();
		initNetworkStateManagerTest();
		showUserConfigMastercode();
		clearVersion();
		checkStrings();
		firstSetup();
		initSaveLocationTesting();
	}

	/**
	 * Adds a button whose click calls performClick on a null reference. This raises a
	 * NullPointerException on the UI thread that nothing here catches.
	 */
	private void initCrashTesting() {
		Button crashButton = new Button(this);
		crashButton.setText("Crash!!");
		crashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Button nullButton = null;
				nullButton.performClick();
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		_linearLayout.addView(crashButton, params);
	}

	/**
	 * Servername setter
	 */
	private void setServerNameEditor() {
		// The label, the prefilled editor and the Set button share one LayoutParams instance. The
		// editor starts with the server name that is current when the screen is built.
		TextView serverNameTextView = new TextView(this);
		serverNameTextView.setText("Enter the server name you wants to connect.");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		_linearLayout.addView(serverNameTextView, params);
		String currentServerName = FSFlashAirInfoManager.INSTANCE.getCurrentServerName();
		// EditText
		final EditText serverNameEditText = new EditText(this);
		serverNameEditText.setText(currentServerName);
		_linearLayout.addView(serverNameEditText, params);
		// Set server name button
		Button button = new Button(this);
		button.setText("Set");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes the field's text unchanged on each press. No trimming or empty check is
				// done here, so an empty field stores an empty name.
				FSFlashAirInfoManager.INSTANCE.setCurrentServerName(serverNameEditText.getText().toString());
			}
		});
		_linearLayout.addView(button, params);
	}

	private void setActivityTranslateButton() {
		Button goToLargeView = new Button(this);
		goToLargeView.setText("Go to LargeView");
		goToLargeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						FSLargeViewActivity.class);
				startActivity(intent);
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		_linearLayout.addView(goToLargeView, params);


		Button goToPreviewView = new Button(this);
		goToPreviewView.setText("Go to PreviewView");
		goToPreviewView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		_linearLayout.addView(goToPreviewView, params);
	}

	/**
	 * Builds the simulator section: four two-line rows, each showing a GetFileList parameter and
	 * opening a single-choice dialog that writes the chosen value back. The parameter list is
	 * positional. Index 0 holds the mode as an index into modeOptions, 1 the item count, 2 the
	 * repeat count and 4 the file type as an index into fileTypeOptions.
	 */
	private void initBaseViewerTesting() {
		final List<String> modeOptions = Arrays.asList("Fixed number of items", "Increasing number of items", "Random number of items");
		final List<String> numberOptions = Arrays.asList("5","10", "1000", "10000", "100000");
		final List<String> repeatOptions = Arrays.asList("1", "5", "10", "100");
		final List<String> fileTypeOptions = Arrays.asList("Image, Video", "Audio", "All");
		// This snapshot is used only for the initial row texts. The click handlers re-read the
		// controller, so they see values stored after the screen was built.
		List<Integer> parameters = FSSimulatorController.getGetFileListSimulationParameters();

		View header = View.inflate(this, android.R.layout.preference_category, null);
		TextView headerTitleText = (TextView) header.findViewById(android.R.id.title);
		headerTitleText.setText("ResourceManager Simulator Settings");
		_linearLayout.addView(header, MATCH_PARENT, WRAP_CONTENT);

		View selectResourceSimMode = View.inflate(this, android.R.layout.two_line_list_item, null);
		TextView selectResourceSimModeText1 = (TextView) selectResourceSimMode.findViewById(android.R.id.text1);
		selectResourceSimModeText1.setText("GetFileList Mode");
		final TextView selectResourceSimModeText2 = (TextView) selectResourceSimMode.findViewById(android.R.id.text2);
		// The stored mode is used directly as a list index, so it must be 0 to 2 here.
		selectResourceSimModeText2.setText(modeOptions.get(parameters.get(0)));
		selectResourceSimMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<Integer> params = FSSimulatorController.getGetFileListSimulationParameters();
				new AlertDialog.Builder(FSLabModeActivity.this)
						.setSingleChoiceItems(
								new ArrayAdapter<>(FSLabModeActivity.this, android.R.layout.select_dialog_singlechoice, modeOptions),
								params.get(0),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Fetches the list, updates position 0 and hands it back
										// through the setter, so the change goes through the
										// controller. The row text is then refreshed from the
										// stored index.
										List<Integer> params = FSSimulatorController.getGetFileListSimulationParameters();
										params.set(0, which);
										FSSimulatorController.setGetFileListSimulationParameters(params);
										selectResourceSimModeText2.setText(modeOptions.get(params.get(0)));
										dialog.dismiss();
									}
								}
						)
						.setCancelable(true)
						.show();
			}
		});
		_linearLayout.addView(selectResourceSimMode, MATCH_PARENT, WRAP_CONTENT);

		View selectGetFileListNumbers = View.inflate(this, android.R.layout.two_line_list_item, null);
		TextView selectGetFileListNumbersText1 = (TextView) selectGetFileListNumbers.findViewById(android.R.id.text1);
		selectGetFileListNumbersText1.setText("GetFileList Number of Items");
		final TextView selectGetFileListNumbersText2 = (TextView) selectGetFileListNumbers.findViewById(android.R.id.text2);
		selectGetFileListNumbersText2.setText(String.format("%d", parameters.get(1)));
		selectGetFileListNumbers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Integer> params = FSSimulatorController.getGetFileListSimulationParameters();
				// Preselects the largest option not above the stored count, relying on
				// numberOptions being ascending. For a stored 50, options 5 and 10 qualify and
				// which ends at 1, so "10" is checked. For a value below 5, which stays 0.
				int which = 0;
				for (int i = 0; i < numberOptions.size(); i++) {
					if (params.get(1) >= Integer.parseInt(numberOptions.get(i))) {
						which = i;
					}
				}
				new AlertDialog.Builder(FSLabModeActivity.this)
						.setSingleChoiceItems(
								new ArrayAdapter<>(FSLabModeActivity.this, android.R.layout.select_dialog_singlechoice, numberOptions), which,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										List<Integer> params = FSSimulatorController.getGetFileListSimulationParameters();
										// Stores the parsed numeric option at position 1, not its
										// index.
										params.set(1, Integer.parseInt(numberOptions.get(which)));
										FSSimulatorController.setGetFileListSimulationParameters(params);
										selectGetFileListNumbersText2.setText(String.format("%d", params.get(1)));
										dialog.dismiss();
									}
								} 
						)
						.setCancelable(true)
						.show();
			}
		});
		_linearLayout.addView(selectGetFileListNumbers, MATCH_PARENT, WRAP_CONTENT);
		
		View selectGetFileListRepeats = View.inflate(this, android.R.layout.two_line_list_item, null);
		TextView selectGetFileListRepeatsText1 = (TextView) selectGetFileListRepeats.findViewById(android.R.id.text1);
		selectGetFileListRepeatsText1.setText("GetFileList Number of Repeats");
		final TextView selectGetFileListRepeatsText2 = (TextView) selectGetFileListRepeats.findViewById(android.R.id.text2);
		selectGetFileListRepeatsText2.setText(String.format("%d", parameters.get(2)));
		selectGetFileListRepeats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Integer> params = FSSimulatorController.getGetFileListSimulationParameters();
				int which = 0;
				// Uses the same rule as the item count. A stored 7 repeats matches 1 and 5, so "5"
				// at index 1 is checked.
				for (int i = 0; i < repeatOptions.size(); i++) {
					if (params.get(2) >= Integer.parseInt(repeatOptions.get(i))) {
						which = i;
					}
				}
				new AlertDialog.Builder(FSLabModeActivity.this)
						.setSingleChoiceItems(
								new ArrayAdapter<>(FSLabModeActivity.this, android.R.layout.select_dialog_singlechoice, repeatOptions), which,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										List<Integer> params = FSSimulatorController.getGetFileListSimulationParameters();
										params.set(2, Integer.parseInt(repeatOptions.get(which)));
										FSSimulatorController.setGetFileListSimulationParameters(params);
										selectGetFileListRepeatsText2.setText(String.format("%d", params.get(2)));
										dialog.dismiss();
									}
								}
						)
						.setCancelable(true)
						.show();
			}
		});
		_linearLayout.addView(selectGetFileListRepeats, MATCH_PARENT, WRAP_CONTENT);

		View selectGetFileListFileType = View.inflate(this, android.R.layout.two_line_list_item, null);
		TextView selectGetFileListFileTypeText1 = (TextView) selectGetFileListFileType.findViewById(android.R.id.text1);
		selectGetFileListFileTypeText1.setText("GetFileList Number of Repeats");
		final TextView selectGetFileListFileTypeText2 = (TextView) selectGetFileListFileType.findViewById(android.R.id.text2);
		selectGetFileListFileTypeText2.setText(fileTypeOptions.get(parameters.get(4)));
		selectGetFileListFileType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clamps the stored type to the last option index (2). A stored 4 therefore
				// preselects "All" rather than pointing past the adapter.
				int which = Math.min(FSSimulatorController.getGetFileListSimulationParameters().get(4), fileTypeOptions.size()-1);
				new AlertDialog.Builder(FSLabModeActivity.this)
						.setSingleChoiceItems(
								new ArrayAdapter<>(FSLabModeActivity.this, android.R.layout.select_dialog_singlechoice, fileTypeOptions), which,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										List<Integer> params = FSSimulatorController.getGetFileListSimulationParameters();
										// Unlike the count rows, the file type is stored as the
										// dialog index itself.
										params.set(4, which);
										FSSimulatorController.setGetFileListSimulationParameters(params);
										selectGetFileListFileTypeText2.setText(fileTypeOptions.get(params.get(4)));
										dialog.dismiss();
									}
								}
						)
						.setCancelable(true)
						.show();
			}
		});
		_linearLayout.addView(selectGetFileListFileType, MATCH_PARENT, WRAP_CONTENT);
	}

	private void changeWifiInfo() {
		// Toggles the simulated FlashAir availability and closes the screen
		Button changeWiFi = new Button(this);
		// The label reflects availability when the screen is built. It is not updated on click
		// because the activity closes right after the toggle.
		if (FSFlashAirInfoManager.INSTANCE.isFlashAirAvailable()) {
			changeWiFi.setText("Change FA wifi status - Current:Available");
		} else {
			changeWiFi.setText("Change FA wifi status - Current:Not Available");
		}
		changeWiFi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Negates the value read from FSFlashAirInfoManager and writes it through
				// FSSimulatorController. The toggle therefore relies on both reporting the same
				// state.
				FSSimulatorController.setFlashAirAvailable(!FSFlashAirInfoManager.INSTANCE.isFlashAirAvailable());
				if (FSFlashAirInfoManager.INSTANCE.isFlashAirAvailable()) {
				}
				finish();
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		_linearLayout.addView(changeWiFi, params);
	}




	/**
	 * Groups the network test controls in a vertical sub-layout. The sub-layout is added to the
	 * main layout as one block after all its children are built, in the order listed at the end.
	 */
	private void initNetworkStateManagerTest() {

		LinearLayout subLayout = new LinearLayout(this);
		subLayout.setOrientation(LinearLayout.VERTICAL);

		ToggleButton enableListener = new ToggleButton(this);
		enableListener.setTextOn("Disable Listener");
		enableListener.setTextOff("Enable Listener");
		// Both toggles start checked when the network is available. The initial setChecked runs
		// before a change listener is attached, so it neither registers mNsmListener nor changes
		// Wi‑Fi.
		enableListener.setChecked(FSNetworkStateManager.INSTANCE.isNetworkAvailable());
		enableListener.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Registering mNsmListener is what lets scan results reach onScanComplete.
					// Start Scan shows no dialog from this screen while this toggle is off.
					FSNetworkStateManager.INSTANCE.addListener(mNsmListener);
				} else {
					FSNetworkStateManager.INSTANCE.removeListener(mNsmListener);
				}
			}
		});
		
		ToggleButton enableWifi = new ToggleButton(this);
		enableWifi.setTextOn("Disable WiFi");
		enableWifi.setTextOff("Enable WiFi");
		enableWifi.setChecked(FSNetworkStateManager.INSTANCE.isNetworkAvailable());
		enableWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					FSNetworkStateManager.INSTANCE.enableWifi(FSLabModeActivity.this);
				} else {
					FSNetworkStateManager.INSTANCE.disableWifi(FSLabModeActivity.this);
				}
			}
		});
		
		Button startScan = new Button(this);
		startScan.setText("Start Scan...");
		startScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FSNetworkStateManager.INSTANCE.startScan(FSLabModeActivity.this);
			}
		});

		
		TextView ssidTitle = new TextView(this);
		ssidTitle.setText("SSID");
		// The SSID and password fields are read only when a connect button is pressed, so edits
		// take effect on the next press.
		final EditText ssidText = new EditText(this);
		ssidText.setText("");
		ssidText.setTextSize(14);
		
		TextView passwordTitle = new TextView(this);
		passwordTitle.setText("Password");
		final EditText passwordText = new EditText(this);
		passwordText.setText("");
		passwordText.setTextSize(14);
		
		Button connectSavedConfig = new Button(this);
		connectSavedConfig.setText("Connect w/ Saved Config");
		connectSavedConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes null as the password, unlike the button below, which passes the typed
				// password along with the same SSID.
				FSNetworkStateManager.INSTANCE.connect(FSLabModeActivity.this, ssidText.getText().toString(), null, false);
			}
		});
		
		Button connectSsidPassword = new Button(this);
		connectSsidPassword.setText("Connect w/ SSID/Password");
		connectSsidPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FSNetworkStateManager.INSTANCE.connect(FSLabModeActivity.this, ssidText.getText().toString(), passwordText.getText().toString(), false);
			}
		});

		Button disconnect = new Button(this);
		disconnect.setText("Disconnect");
		disconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FSNetworkStateManager.INSTANCE.disconnect(FSLabModeActivity.this);
			}
		});
		
		TextView devBssidTitle = new TextView(this);
		devBssidTitle.setText("Device BSSID");
		TextView devBssidText = new TextView(this);
		// Read once at build time. The label is not refreshed after a connect or disconnect.
		devBssidText.setText(FSNetworkStateManager.getDeviceBssid());
		
		View header = View.inflate(this, android.R.layout.preference_category, null);
		TextView headerTitleText = (TextView) header.findViewById(android.R.id.title);
		headerTitleText.setText("NetworkStateManager Test");
		
		
		subLayout.addView(header, MATCH_PARENT, WRAP_CONTENT);
		subLayout.addView(enableListener);
		subLayout.addView(enableWifi);
		subLayout.addView(startScan);
		subLayout.addView(ssidTitle);
		subLayout.addView(ssidText, MATCH_PARENT, WRAP_CONTENT);
		subLayout.addView(passwordTitle);
		subLayout.addView(passwordText, MATCH_PARENT, WRAP_CONTENT);
		subLayout.addView(connectSavedConfig);
		subLayout.addView(connectSsidPassword);
		subLayout.addView(disconnect);
		subLayout.addView(devBssidTitle);
		subLayout.addView(devBssidText);
		
		_linearLayout.addView(subLayout, MATCH_PARENT, MATCH_PARENT);
	}
	
	
	/**
	 * An instance field created before onCreate runs, so the toggle adds and removes the same
	 * object. Of its callbacks, only onScanComplete has a body.
	 */
	private FSNetworkStateManager.Listener mNsmListener = new FSNetworkStateManager.Listener() {
		
		@Override
		public void onScanComplete(List<ScanResult> results) {
			// Keeps one entry per scan result in scan order. The same SSID seen from several
			// access points stays as separate rows.
			final List<String> ssidList = new ArrayList<>();
			for(ScanResult item : results) {
				ssidList.add(item.SSID);
				
			}
			
			// Not cancelable, so the dialog closes only through a row tap, Refresh or Cancel.
			new AlertDialog.Builder(FSLabModeActivity.this)
				.setTitle("Scan Result")
				.setCancelable(false)
				.setAdapter(
						new ArrayAdapter<>(
								FSLabModeActivity.this,
								android.R.layout.simple_list_item_single_choice,
								ssidList),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(R.string.net_BTN_refresh, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FSLog.d("REF refreshing!");
						dialog.dismiss();
						// Dismisses before rescanning. While the listener is still registered, the
						// new results open a fresh dialog.
						FSNetworkStateManager.INSTANCE.startScan(FSLabModeActivity.this);
					}
				})
				.setNegativeButton(R.string.net_BTN_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FSLog.d("cancel dialog");
						dialog.dismiss();
						// Cancel also calls the manager's cancel after closing the dialog.
						FSNetworkStateManager.INSTANCE.cancel(FSLabModeActivity.this);
					}
				})
				.show();
		}
		
		@Override
		public void onScanError(FSNetworkStateManager.AttemptResult reason) {
		}
		
		@Override
		public void onDisconnected() {
		}
		
		@Override
		public void onConnectionRestored(String ssid, String bssid, int ip) {
		}
		
		@Override
		public void onConnectionLost() {
		}
		
		@Override
		public void onConnectionError(String ssid, FSNetworkStateManager.AttemptResult reason) {
		}
		
		@Override
		public void onConnectionChanged(String ssid, String bssid, int ip) {
		}
		
		@Override
		public void onConnected(String ssid, String bssid, int ip) {
		}
	};

	/**
	 * Shows the stored "Mastercodes" preference as raw JSON text, or a fallback line when the
	 * config manager returns null.
	 */
	private void showUserConfigMastercode(){
		View headerView = View.inflate(this, android.R.layout.preference_category, null);
		TextView headerTitleText = (TextView) headerView.findViewById(android.R.id.title);
		headerTitleText.setText("Mastercode");
		_linearLayout.addView(headerTitleText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		TextView view = new TextView(this);
		JSONObject jsonList = FSUserConfigManager.getPreferenceList(this, "Mastercodes");
		if (jsonList != null) {
			view.setText(jsonList.toString());
		} else {
			view.setText("there is no mastercode.");
		}
		_linearLayout.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
	}

	private void checkStrings(){
		View headerView = View.inflate(this, android.R.layout.preference_category, null);
		TextView headerTitleText = (TextView) headerView.findViewById(android.R.id.title);
		headerTitleText.setText("Check Strings");
		_linearLayout.addView(headerTitleText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		TextView view = new TextView(this);
		// Displays the resource string message_save_path_changed so its wording can be inspected
		// on a device.
		view.setText(R.string.message_save_path_changed);
		_linearLayout.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
	}

	/**
	 * The flag is queried on each press rather than at build time. The result goes both to the
	 * text view below the button and to the log.
	 */
	private void firstSetup(){
		Button FirstSetupBtn = new Button(this);
		FirstSetupBtn.setText("isFirstSetup");

		final TextView view = new TextView(this);

		FirstSetupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean resultFlg = FSFlashAirInfoManager.INSTANCE.isFirstSetup();
				view.setText("isFirstSetup = "+resultFlg);
				FSLog.d(String.valueOf(resultFlg));
			}
		});

		_linearLayout.addView(FirstSetupBtn, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		_linearLayout.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
	}

	private void clearVersion() {
		// View
		View headerView = View.inflate(this, android.R.layout.preference_category, null);
		TextView headerTitleText = (TextView) headerView.findViewById(android.R.id.title);
		headerTitleText.setText("Clear Version to show the walkthrough");
		_linearLayout.addView(headerTitleText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		// Clear version Button
		Button button = new Button(this);
		button.setText("Clear version");
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Stores -1 as the current app version. The section title ties this to bringing
				// back the walkthrough.
				FSUserConfigManager.setCurrentAppVer(-1, FSLabModeActivity.this);
			}
		});
		_linearLayout.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
	}

	/**
	 * Three buttons each write a directory type and a saved location as a pair, type first, and
	 * confirm with a toast. They set type 1 with the fixed path /hoge/fuga, type 1 with null, and
	 * type 0 with null (the toast calls type 0 auto sorting).
	 */
	private void initSaveLocationTesting() {
		Button setInvalidSaveLocation = new Button(this);
		setInvalidSaveLocation.setText("Set invalid save location.");
		setInvalidSaveLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FSUserConfigManager.setDirectoryType(1, FSLabModeActivity.this);
				FSUserConfigManager.setSavedLocation("/hoge/fuga", FSLabModeActivity.this);
				Toast.makeText(FSLabModeActivity.this, "Set save location to /hoge/fuga", Toast.LENGTH_SHORT).show();
			}
		});
		_linearLayout.addView(setInvalidSaveLocation, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		Button setNullSaveLocation = new Button(this);
		setNullSaveLocation.setText("Set invalid save location.");
		setNullSaveLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FSUserConfigManager.setDirectoryType(1, FSLabModeActivity.this);
				FSUserConfigManager.setSavedLocation(null, FSLabModeActivity.this);
				Toast.makeText(FSLabModeActivity.this, "Set save location to null.", Toast.LENGTH_SHORT).show();
			}
		});
		_linearLayout.addView(setNullSaveLocation, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		Button setAutoSortingWithNullSaveLocation = new Button(this);
		setAutoSortingWithNullSaveLocation.setText("Set invalid save location.");
		setAutoSortingWithNullSaveLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FSUserConfigManager.setDirectoryType(0, FSLabModeActivity.this);
				FSUserConfigManager.setSavedLocation(null, FSLabModeActivity.this);
				Toast.makeText(FSLabModeActivity.this, "Set to auto sorting with null location.", Toast.LENGTH_SHORT).show();
			}
		});
		_linearLayout.addView(setAutoSortingWithNullSaveLocation, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Forwards the pause to the network state manager. It is paired with resume in onResume,
		// so the manager follows this activity's foreground lifecycle.
		FSNetworkStateManager.INSTANCE.pause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Called after super.onResume, mirroring the pause call above.
		FSNetworkStateManager.INSTANCE.resume(this);
	}
	
}
