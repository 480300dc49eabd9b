/*
 * Base fragment that keeps the host as a FragmentActivity, logs each attach, turns on options-menu
 * callbacks and sets the host title only while the fragment is attached.
 */
package com.ralvidor.multimedia.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.ralvidor.multimedia.logging.Logger;

public class BaseFragment extends Fragment {
    protected FragmentActivity activity;

    /**
     * True only when the fragment is added and its host is still reachable; title setters and
     * subclasses check it before touching the activity.
     */
    public boolean isActive() {
        return isAdded() && this.getActivity() != null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both attach overloads store the host, and the cast throws ClassCastException if the host
        // is not a FragmentActivity.
        this.activity = (FragmentActivity) activity;
        Logger.logInfo("onAttach Activity", this.getClass().getName());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (FragmentActivity) context;
        Logger.logInfo("onAttach Context", this.getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void setTitleRes(int resId) {
        if (isActive()) this.setTitle(getString(resId));
    }

    public void setTitle(String title) {
        if (isActive()) {
            // The host is read again here, so the title goes to the current activity and not to a
            // host stored by an earlier attach.
            activity = (FragmentActivity) this.getActivity();
            activity.setTitle(title);
        }
    }
}
