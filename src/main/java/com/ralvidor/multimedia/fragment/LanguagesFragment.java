/*
 * Builds a screen with two buttons that both call EmailSender.sendTranslationRequest, a list of
 * languages from LanguageAdapter, and an activation key form. Choosing a language writes its code
 * to the default shared preferences under BaseFragmentActivity.PREF_LANGUAGE. The key form is
 * hidden once ActivationUtils reports activation; otherwise it sends the trimmed key through
 * NetworkUtils when a network is available.
 */
package com.ralvidor.multimedia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvidor.multimedia.activity.BaseFragmentActivity;
import com.ralvidor.multimedia.activity.BlankDummyActivity;
import com.ralvidor.multimedia.adapter.LanguageAdapter;
import com.ralvidor.multimedia.model.Language;
import com.ralvidor.multimedia.util.ActivationUtils;
import com.ralvidor.multimedia.util.EmailSender;
import com.ralvidor.multimedia.util.NetworkUtils;
import com.ralvidor.video.R;

public class LanguagesFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_languages, viewGroup, false);

        // Both buttons lead to the same call; the report button has no path of its own.
        view.findViewById(R.id.btn_mistake_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmailSender.sendTranslationRequest(activity);
            }
        });

        view.findViewById(R.id.btn_translate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmailSender.sendTranslationRequest(activity);
            }
        });

        ListView listView = view.findViewById(R.id.listview_languages);

        listView.setAdapter(new LanguageAdapter(activity));
        // A tap stores that language; the screen is then rebuilt in it behind a blank transition.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so the recreated activity reads the new code.
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString(BaseFragmentActivity.PREF_LANGUAGE, ((Language) parent.getItemAtPosition(position)).languageCode).apply();
                startActivity(new Intent(activity, BlankDummyActivity.class));
                // recreate rebuilds the host activity and this fragment with it.
                activity.recreate();
            }
        });

        View keyLayout = view.findViewById(R.id.keyLayout);
        // Visibility is decided once, when the view is created, so an activation that finishes
        // while the screen is open leaves the form visible.
        if (ActivationUtils.isActivated(activity)) {
            keyLayout.setVisibility(View.GONE);
        }
        EditText keyView = (EditText) view.findViewById(R.id.keyView);
        view.findViewById(R.id.activateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again on each tap because the form can still be visible after
                // activation.
                if (ActivationUtils.isActivated(activity)) {
                    Toast.makeText(activity.getApplicationContext(), getString(R.string.warning_activated),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (NetworkUtils.isNetworkAvailable(activity)) {
                    String key = keyView.getText().toString().trim();
                    // A fixed package name is passed along with the key.
                    NetworkUtils.activateKey(activity, "com.example.app", key);
                } else {
                    // Without a network only a toast is shown and no key is sent.
                    Toast.makeText(activity, getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }
}
