/*
 * Builds the app's recording settings screen from an XML preference resource and keeps the overlay
 * services and the system touch indicator in step with the stored values. onCreate finds each
 * preference, shows stored values or defaults as summaries, and attaches listeners that update the
 * screen and start, stop or refresh ShowWatermarkService, ShowLogoService and ShowCameraService.
 * Some switches accept a change only when ActivationUtils reports activation; otherwise they show
 * an upsell and keep the old value. Two round trips go through onActivityResult: a picked logo
 * image, and the system write-settings screen, whose pending choice is held in showTouches.
 * onDestroyView stops the overlays and turns off the touch indicator when their preferences are
 * on.
 */
package com.ralvidor.multimedia.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.ralvidor.multimedia.activity.MainActivity;
import com.ralvidor.multimedia.colorpicker.ColorPickerPreference;
import com.ralvidor.multimedia.util.ActivationUtils;
import com.ralvidor.multimedia.util.Dialogs;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.multimedia.preference.FontPreference;
import com.ralvidor.multimedia.preference.SeekBarDialogPreference;
import com.ralvidor.multimedia.service.ShowCameraService;
import com.ralvidor.multimedia.service.ShowLogoService;
import com.ralvidor.multimedia.service.ShowWatermarkService;
import com.ralvidor.video.R;

import java.io.File;

public class MultimediaSettingsFragment extends PreferenceFragment {

	/**
	 * Stops all three overlay services without reading any preference, so it also works when the
	 * stored flags and the running services disagree.
	 */
	public static void stopAllOverlayServices(Context ctx) {
		ctx.stopService(new Intent(ctx, ShowWatermarkService.class));
		ctx.stopService(new Intent(ctx, ShowLogoService.class));
		ctx.stopService(new Intent(ctx, ShowCameraService.class));
	}

	/**
	 * Created on the first click on the recording-engine preference and shown again on later
	 * clicks, so its state survives between openings.
	 */
	private Dialog recordingModeDialog;

	public MultimediaSettingsFragment() {
	}

	/**
	 * The preference manager's shared preferences, set in onCreate; every listener and
	 * onDestroyView reads from it, so none of them may run before onCreate.
	 */
	SharedPreferences preferences;

	private SwitchPreference watermarkEnabledPref;
	private EditTextPreference watermarkTextPref;
	private FontPreference watermarkFontPref;
	private ColorPickerPreference watermarkTextColorPref;
	private ColorPickerPreference watermarkBgColorPref;
	private EditTextPreference watermarkTextSizePref;

	private SwitchPreference logoEnabledPref;
	private Preference logoImagePathPref;
	private SeekBarDialogPreference logoSizePref;

	/**
	 * Turns the watermark's detail controls on or off together, so they can be edited only while
	 * the watermark switch is on.
	 */
	private void setWatermarkControlsEnabled(boolean enabled) {
		watermarkTextPref.setEnabled(enabled);
		watermarkFontPref.setEnabled(enabled);
		watermarkTextColorPref.setEnabled(enabled);
		watermarkBgColorPref.setEnabled(enabled);
		watermarkTextSizePref.setEnabled(enabled);
	}

	/**
	 * Same as the watermark helper, for the logo image picker and the size dialog.
	 */
	private void setLogoControlsEnabled(boolean enabled) {
		logoImagePathPref.setEnabled(enabled);
		logoSizePref.setEnabled(enabled);
	}

	/**
	 * Counterpart of stopAllOverlayServices: starts only the services whose switch is stored as
	 * on, and a missing key counts as off.
	 */
	public static void startEnabledOverlayServices(Context ctx) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		if (prefs.getBoolean(ctx.getString(R.string.pref_enable_watermark), false)) {
			ctx.startService(new Intent(ctx, ShowWatermarkService.class));
		}
		if (prefs.getBoolean(ctx.getString(R.string.pref_enable_logo), false)) {
			ctx.startService(new Intent(ctx, ShowLogoService.class));
		}
		if (prefs.getBoolean(ctx.getString(R.string.pref_show_facecam), false)) {
			ctx.startService(new Intent(ctx, ShowCameraService.class));
		}
	}

	/**
	 * Writes 1 or 0 to the system "show_touches" setting. Without write-settings permission the
	 * write throws; the error is printed and ignored, so callers cannot tell whether it worked.
	 */
	public static void setShowTouchesSetting(Context ctx, boolean show) {
		try {
			if (show)
				Settings.System.putInt(ctx.getContentResolver(), "show_touches", 1);
			else
				Settings.System.putInt(ctx.getContentResolver(), "show_touches", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Choice waiting while the user is on the write-settings screen; onActivityResult applies it,
	 * and it is saved and restored through the instance state so it survives recreation.
	 */
	private boolean showTouches = false;

	/**
	 * Request codes that onActivityResult uses to tell apart its two round trips.
	 */
	public static final int REQ_CODE_CHOOSE_LOGO_IMAGE = 9980;
	public static final int REQ_CODE_WRITE_SETTINGS_TOUCHES = 9970;

	/**
	 * Opens an image picker for the logo; the result comes back in onActivityResult under
	 * REQ_CODE_CHOOSE_LOGO_IMAGE.
	 */
	public void pickLogoImage() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, REQ_CODE_CHOOSE_LOGO_IMAGE);
		} catch (Exception e) {
			// The ACTION_PICK start threw, for example because no app handles it, so a second
			// attempt is made.
			e.printStackTrace();
			try {
				// try again using a more generic intent GET_CONTENT
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQ_CODE_CHOOSE_LOGO_IMAGE);
			} catch (Exception e2) {
				e2.printStackTrace();
				// Both attempts failed; the user only sees the exception message and the logo path
				// stays as it was.
				Toast.makeText(getActivity(), e2.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Turns the touch indicator on or off now if writing is allowed. Otherwise it remembers the
	 * choice and opens the system permission screen for this package.
	 */
	public void applyShowTouches(boolean enabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
			// on API 23+ the write settings permission has to be granted first;
			// the value is applied in onActivityResult
			try {
				showTouches = enabled;
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
				startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS_TOUCHES);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			setShowTouchesSetting(getActivity(), enabled);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The write-settings screen answers no result code, so its answer is read from canWrite.
		if (requestCode == REQ_CODE_WRITE_SETTINGS_TOUCHES) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == REQ_CODE_WRITE_SETTINGS_TOUCHES) {
				if (Settings.System.canWrite(getActivity())) {
					// Applies the choice remembered by applyShowTouches; if permission was
					// refused, the system setting stays unchanged while the switch still shows the
					// new value.
					setShowTouchesSetting(getActivity(), showTouches);
				}
			}
		}
		// Only the logo pick needs RESULT_OK; a cancelled picker leaves the stored path alone.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQ_CODE_CHOOSE_LOGO_IMAGE) {
				if (intent == null || intent.getData() == null) return;

				Uri imageUri = intent.getData();
				if (imageUri != null) {
					try {
						// Turns the content URI into a file path; if this or a later step throws,
						// the toast shows the message and nothing after the failing step runs.
						String filePath = MediaFiles.resolveFilePath(getActivity(), imageUri);
						// commit writes synchronously, so the path is stored before the service is
						// started and reads it.
						preferences.edit().putString(
								getString(R.string.pref_logo_image_path),
								filePath
								).commit();
						// The summary shows only the file name, as onCreate does, e.g.
						// "/sdcard/Pictures/logo.png" shows as "logo.png".
						logoImagePathPref.setSummary(new File(filePath).getName());
						Intent i = new Intent(getActivity(), ShowLogoService.class);
						// The extra tells ShowLogoService that the image changed. startService on
						// a running service delivers a new start command instead of a second
						// instance.
						i.putExtra("logoChanged", true);
						getActivity().startService(i);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any findPreference call below; those lookups would return null without
		// it.
		addPreferencesFromResource(R.xml.preferences);
		preferences = getPreferenceManager().getSharedPreferences();

		// handle pref_show_touches
		final SwitchPreference showTouchesPref = (SwitchPreference) findPreference(
				getString(R.string.pref_show_touches));
		if (savedInstanceState != null) {
			// Restores the choice that was waiting for the permission screen when the fragment was
			// recreated.
			showTouches = savedInstanceState.getBoolean("mShowTouches", false);
		}
		if (showTouchesPref != null) {
			showTouchesPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean enabled = (Boolean) newValue;
					applyShowTouches(enabled);
					// Returning true lets the switch store the new value even while permission is
					// still being requested.
					return true;
				}
			});
			boolean enabled = preferences.getBoolean(getString(R.string.pref_show_touches), false);
			// setChecked does not call the change listener, so the stored "on" state is applied
			// explicitly below. On API 23+ without permission this opens the permission screen as
			// soon as the screen is created.
			showTouchesPref.setChecked(enabled);
			if (enabled) {
				applyShowTouches(true);
			}
		}

		// Root adapter of the preference list; notifyDataSetChanged after summary or enabled
		// changes makes the list redraw the changed rows.
		final BaseAdapter adapter = (BaseAdapter) getPreferenceScreen()
				.getRootAdapter();

		final EditTextPreference timeLimitPref = (EditTextPreference) findPreference(getString(R.string.pref_timelimit));
		timeLimitPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Change listeners run before the value is stored, so the summary is set
						// from newValue rather than read back from preferences.
						timeLimitPref.setSummary(newValue.toString());
						return true;
					}
				});

		SwitchPreference timelimitEnablePref = (SwitchPreference) findPreference(getString(R.string.pref_time_limit_enable));
		if (timelimitEnablePref != null) {
			timelimitEnablePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// When the limit is off, the limit field is disabled and shows a placeholder
					// summary. When it is on, the summary shows the stored limit, or the resource
					// default if none is stored.
					boolean enabled = ((Boolean) newValue).booleanValue();
					timeLimitPref.setEnabled(enabled);
					if (!enabled) {
						timeLimitPref.setSummary(getString(R.string.time_limit_edittext_default_summarry));
					} else {
						timeLimitPref.setSummary(preferences.getString(getString(R.string.pref_timelimit), getString(R.string.default_timelimit)));
					}
					adapter.notifyDataSetChanged();
					return true;
				}
			});
		}

		boolean timeLimitEnabled = preferences
				.getBoolean(getString(R.string.pref_time_limit_enable), false);
		timeLimitPref.setEnabled(timeLimitEnabled);
		// Sets the same initial state the enable listener would set, because that listener does
		// not run at creation.
		timeLimitPref.setSummary(timeLimitEnabled ? preferences.getString(getString(R.string.pref_timelimit), getString(R.string.default_timelimit)) : getString(R.string.time_limit_edittext_default_summarry));

		final Preference recordingEnginePref = findPreference(getString(R.string.pref_recording_engine));
		// The engine preference is stored as a boolean: true, also the default, shows the
		// default-mode label and false shows the advanced label.
		recordingEnginePref.setSummary(preferences.getBoolean(getString(R.string.pref_recording_engine), true) ? R.string.recording_mode_default : R.string.recording_mode_advanced);
		recordingEnginePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (recordingModeDialog == null) {
					recordingModeDialog = Dialogs
							.showEncoderSettingsDialog(getActivity(),
									new Dialogs.EncoderSettingsListener() {

										@Override
										public void onConfirm() {
											// Reads the value again after the dialog confirms,
											// since the dialog, not this preference, writes the
											// setting.
											recordingEnginePref.setSummary(preferences.getBoolean(getString(R.string.pref_recording_engine), true) ? R.string.recording_mode_default : R.string.recording_mode_advanced);
											adapter.notifyDataSetChanged();
										}
									}, true);
				} else {
					recordingModeDialog.show();
				}
				return true;
			}
		});

		ListPreference resTypePref = (ListPreference) findPreference(getString(R.string.pref_resolution_type));
		// if res type changed, unset the selected resolution
		resTypePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Runs before the new type is stored, so this reads the old type, "0" if unset.
				// For example old "0" and new "1" removes the saved resolution, while "0" to "0"
				// keeps it.
				String oldResTypeValue = preferences.getString(getString(R.string.pref_resolution_type), "0");
				if (oldResTypeValue == null || !oldResTypeValue.equalsIgnoreCase(newValue.toString())) {
					preferences.edit().remove(getString(R.string.pref_resolution)).apply();
				}
				return true;
			}
		});

		watermarkEnabledPref = (SwitchPreference) findPreference(getString(R.string.pref_enable_watermark));
		watermarkTextPref = (EditTextPreference) findPreference(getString(R.string.pref_watermark_text));
		watermarkFontPref = (FontPreference) findPreference(getString(R.string.pref_watermark_font));
		watermarkTextColorPref = (ColorPickerPreference) findPreference(getString(R.string.pref_watermark_text_color));
		watermarkBgColorPref = (ColorPickerPreference) findPreference(getString(R.string.pref_watermark_bg_color));
		watermarkTextSizePref = (EditTextPreference) findPreference(getString(R.string.pref_watermark_text_size));

		// The summaries use the same defaults, "" for text, "DEFAULT" for font and "30" for size,
		// so an empty screen still shows what the overlay will use.
		boolean watermarkEnabled = preferences.getBoolean(getString(R.string.pref_enable_watermark), false);
		watermarkTextPref.setSummary(preferences.getString(getString(R.string.pref_watermark_text), ""));
		watermarkFontPref.setSummary(preferences.getString(getString(R.string.pref_watermark_font), "DEFAULT"));
		watermarkTextSizePref.setSummary(preferences.getString(getString(R.string.pref_watermark_text_size), "30"));
		setWatermarkControlsEnabled(watermarkEnabled);
		watermarkEnabledPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning false rejects the change, so the switch keeps its old value. The cast
				// requires this fragment to be hosted by MainActivity.
				if (!ActivationUtils.isActivated(getActivity())) {
					((MainActivity) getActivity()).showProDialog();
					return false;
				}
				boolean enabled = ((Boolean) newValue).booleanValue();
				setWatermarkControlsEnabled(enabled);
				adapter.notifyDataSetChanged();
				Intent i = new Intent(getActivity(), ShowWatermarkService.class);
				if (enabled) {
					getActivity().startService(i);
				} else {
					getActivity().stopService(i);
				}
				return true;
			}
		});

		// Starts the overlay for a watermark that was already on when the screen opened;
		// onDestroyView stops it again.
		if (watermarkEnabled) {
			Intent i = new Intent(getActivity(), ShowWatermarkService.class);
			getActivity().startService(i);
		}
		// The font, text, size and colour listeners all send "watermark_changed" to the watermark
		// service. The controls are disabled while the switch is off, so normally these fire only
		// while the watermark is enabled.
		watermarkFontPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				watermarkFontPref.setSummary(newValue.toString());
				adapter.notifyDataSetChanged();
				Intent i = new Intent(getActivity(), ShowWatermarkService.class);
				i.putExtra("watermark_changed", true);
				getActivity().startService(i);
				return true;
			}
		});
		watermarkTextPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String text = newValue.toString();
				watermarkTextPref.setSummary(text);
				adapter.notifyDataSetChanged();
				Intent i = new Intent(getActivity(), ShowWatermarkService.class);
				i.putExtra("watermark_changed", true);
				getActivity().startService(i);
				return true;
			}
		});
		watermarkTextSizePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				watermarkTextSizePref.setSummary(newValue.toString());
				adapter.notifyDataSetChanged();
				Intent i = new Intent(getActivity(), ShowWatermarkService.class);
				i.putExtra("watermark_changed", true);
				getActivity().startService(i);
				return true;
			}
		});

		// Finds the same preference as watermarkTextColorPref; it gets no summary, so only the
		// service refresh is needed.
		ColorPickerPreference textColor = (ColorPickerPreference) findPreference(getString(R.string.pref_watermark_text_color));
		textColor.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent i = new Intent(getActivity(), ShowWatermarkService.class);
				i.putExtra("watermark_changed", true);
				getActivity().startService(i);
				return true;
			}
		});
		ColorPickerPreference bgColor = (ColorPickerPreference) findPreference(getString(R.string.pref_watermark_bg_color));
		bgColor.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent i = new Intent(getActivity(), ShowWatermarkService.class);
				i.putExtra("watermark_changed", true);
				getActivity().startService(i);
				return true;
			}
		});

		logoEnabledPref = (SwitchPreference) findPreference(getString(R.string.pref_enable_logo));
		logoImagePathPref = findPreference(getString(R.string.pref_logo_image_path));
		logoSizePref = (SeekBarDialogPreference) findPreference(getString(R.string.pref_logo_size));
		logoEnabledPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Activation guard, as for the watermark switch: logo overlays can't be turned on
				// or off without activation.
				if (!ActivationUtils.isActivated(getActivity())) {
					((MainActivity) getActivity()).showProDialog();
					return false;
				}
				boolean enabled = ((Boolean) newValue).booleanValue();
				setLogoControlsEnabled(enabled);
				adapter.notifyDataSetChanged();
				Intent i = new Intent(getActivity(), ShowLogoService.class);
				if (enabled) {
					getActivity().startService(i);
				} else {
					getActivity().stopService(i);
				}
				return true;
			}
		});
		boolean logoEnabled = preferences.getBoolean(getString(R.string.pref_enable_logo), false);
		setLogoControlsEnabled(logoEnabled);
		String logoImagePath = preferences.getString(getString(R.string.pref_logo_image_path), "");
		if (logoImagePath != null && logoImagePath.length() > 0) {
			logoImagePath = new File(logoImagePath).getName();
		}
		logoImagePathPref.setSummary(logoImagePath);
		// With no stored size, the summary shows the min_logo_size dimension in pixels.
		logoSizePref.setSummary("" + preferences.getInt(getString(R.string.pref_logo_size), getResources().getDimensionPixelOffset(R.dimen.min_logo_size)));
		logoSizePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The size dialog reports an Integer; a value of another type would throw a
				// ClassCastException here.
				int newSize = ((Integer) newValue).intValue();
				logoSizePref.setSummary(newSize + "");
				adapter.notifyDataSetChanged();
				Intent i = new Intent(getActivity(), ShowLogoService.class);
				i.putExtra("logoChanged", true);
				getActivity().startService(i);
				return true;
			}
		});
		logoImagePathPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The click opens the image picker; the path is stored in onActivityResult, not by
				// this preference.
				pickLogoImage();
				return true;
			}
		});
		logoImagePathPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Updates the summary if the path is changed through the preference itself,
				// showing only the file name.
				String path = newValue.toString();
				logoImagePathPref.setSummary(new File(path).getName());
				adapter.notifyDataSetChanged();
				return true;
			}
		});
		if (logoEnabled) {
			Intent i = new Intent(getActivity(), ShowLogoService.class);
			getActivity().startService(i);
		}

		SwitchPreference facecamEnablePref = (SwitchPreference) findPreference(getString(R.string.pref_show_facecam));
		facecamEnablePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The face camera switch has no activation guard; it only starts or stops the
				// camera overlay.
				boolean enabled = ((Boolean) newValue).booleanValue();
				Intent i = new Intent(getActivity(), ShowCameraService.class);
				if (enabled) {
					getActivity().startService(i);
				} else {
					getActivity().stopService(i);
				}
				return true;
			}
		});
		boolean facecamEnabled = preferences.getBoolean(getString(R.string.pref_show_facecam), false);
		if (facecamEnabled) {
			Intent i = new Intent(getActivity(), ShowCameraService.class);
			getActivity().startService(i);
		}

		SwitchPreference magicButtonPref = (SwitchPreference) findPreference(getString(R.string.pref_use_magic_button));
		magicButtonPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean enabled = ((Boolean) newValue).booleanValue();
				// Only turning the magic button on is guarded. Without activation it shows a
				// tutorial with an upsell note and refuses the change, while turning it off is
				// always allowed.
				if (enabled && !ActivationUtils.isActivated(getActivity())) {
					String msg = getString(R.string.dialog_tutorial_msg_magic).concat("\n\n").concat(getString(R.string.iab_suggestions));
					try {
						Dialogs.showTutorialDialog(getActivity(), msg, getString(R.string.tut_link_magic_button)).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
				return true;
			}
		});
		((SwitchPreference) findPreference(getString(R.string.pref_external_sd_card))).setSummary(MediaFiles.getRecordFolder().getPath());
		((SwitchPreference) findPreference(getString(R.string.pref_stop_on_screen_off))).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// Any change to stop-on-screen-off, on or off, needs activation; otherwise the old
				// value stays.
				if (!ActivationUtils.isActivated(getActivity())) {
					((MainActivity) getActivity()).showProDialog();
					return false;
				}

				return true;
			}
		});

		((SwitchPreference) findPreference(getString(R.string.pref_stop_on_shake))).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// Same activation guard for stop-on-shake.
				if (!ActivationUtils.isActivated(getActivity())) {
					((MainActivity) getActivity()).showProDialog();
					return false;
				}
				return true;
			}
		});

		// Final refresh so the list shows every summary and enabled state set above.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		// Stops each overlay whose switch is on, and turns the touch indicator off, when the view
		// is destroyed. The stored preferences are left unchanged, so the next onCreate starts
		// them again.
		if (preferences.getBoolean(getString(R.string.pref_show_facecam), false)) {
			Intent i = new Intent(getActivity(), ShowCameraService.class);
			getActivity().stopService(i);
		}
		if (preferences.getBoolean(getString(R.string.pref_enable_logo), false)) {
			Intent i = new Intent(getActivity(), ShowLogoService.class);
			getActivity().stopService(i);
		}
		if (preferences.getBoolean(getString(R.string.pref_enable_watermark), false)) {
			Intent i = new Intent(getActivity(), ShowWatermarkService.class);
			getActivity().stopService(i);
		}
		if (preferences.getBoolean(getString(R.string.pref_show_touches), false)) {
			// If write permission was never granted, this write fails without notice and the
			// indicator stays as it was.
			setShowTouchesSetting(getActivity(), false);
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pending show-touches choice in case the activity is recreated while the
		// permission screen is open.
		outState.putBoolean("mShowTouches", showTouches);
	}

}
