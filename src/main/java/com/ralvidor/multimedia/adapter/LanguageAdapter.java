/*
 * Builds the language picker rows once from resources. R.array.languages lists one typed array per
 * language, and each is read by position into a Language: flag drawable id at 0, code at 1, then
 * name, translator and email. A language whose code equals the current locale's language is marked
 * selected, and its row is shown activated.
 */
package com.ralvidor.multimedia.adapter;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralvidor.multimedia.model.Language;
import com.ralvidor.video.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The languages the app ships strings for, from R.array.languages: one array a language holding
 * flag, code, name, translator and translator's email.
 */
public class LanguageAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Language> languages = new ArrayList<>();

    public LanguageAdapter(FragmentActivity activity) {
        inflater = LayoutInflater.from(activity);
        Resources res = activity.getResources();
        // The language in force shows as chosen.
        String current = res.getConfiguration().locale.getLanguage();
        TypedArray arrays = res.obtainTypedArray(R.array.languages);
        for (int i = 0; i < arrays.length(); i++) {
            // Each language row is its own TypedArray and is recycled right after reading, before
            // the next one is obtained.
            TypedArray row = res.obtainTypedArray(arrays.getResourceId(i, 0));
            // Only the language part of the locale is compared, so under a locale of en_GB the row
            // whose code is "en" is marked.
            languages.add(new Language(row.getResourceId(0, 0), row.getString(1), row.getString(2), row.getString(3), row.getString(4),
                    current.equals(row.getString(1))));
            row.recycle();
        }
        arrays.recycle();
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Language getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_language, parent, false);
        Language language = getItem(position);
        ((ImageView) view.findViewById(R.id.flag)).setImageResource(language.flagId);
        ((TextView) view.findViewById(R.id.languageName)).setText(language.languageName);
        ((TextView) view.findViewById(R.id.translatorName)).setText(language.translatorName);
        // Set on every bind, because a recycled view would otherwise keep the activated state of
        // the row it showed before.
        view.setActivated(language.selected);
        return view;
    }
}
