package com.ralvidor.multimedia.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvidor.multimedia.model.ProInfo;
import com.ralvidor.video.R;

/**
 * Free against Pro, a feature a row. A row that carries a tutorial shows its message and link on tap.
 */
public class ProInfoAdapter extends BaseAdapter {

    private final Activity activity;
    private final ProInfo[] items;

    public ProInfoAdapter(Activity activity, ProInfo[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public ProInfo getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.item_pro_info, parent, false);
        final ProInfo item = items[position];
        ((TextView) view.findViewById(R.id.featureName)).setText(item.title);
        ((TextView) view.findViewById(R.id.inFree)).setText(item.inFree ? R.string.feature_included : R.string.feature_not_included);
        ((TextView) view.findViewById(R.id.inPro)).setText(item.inPro ? R.string.feature_included : R.string.feature_not_included);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.msg != null) {
                    new AlertDialog.Builder(activity).setTitle(item.title)
                            .setMessage(item.msg + "\n\n" + item.tutorialLink)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });
        return view;
    }
}
