/*
 * Builds the help list for an ExpandableListView from string-array resources, once, in the
 * constructor. Each group title is paired by index with a nested array whose items alternate
 * question and answer, and these are paired into FAQ objects. Group rows show the title and child
 * rows show only the question, both rendered as HTML through HelpDetailActivity.setHtmlText.
 * getFaq lets a click handler fetch the full entry, answer included.
 */
package com.ralvidor.multimedia.adapter;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralvidor.multimedia.activity.HelpDetailActivity;
import com.ralvidor.multimedia.parcelable.FAQ;
import com.ralvidor.video.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Help entries from resources: the group titles are R.array.faq_groups, and R.array.faq_entries
 * names one array a group holding question, answer, question, answer...
 */
public class FaqAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    private final String[] groups;
    /**
     * One list per group, in the same order as groups; a group's list is empty when its array has
     * fewer than two items.
     */
    private final List<List<FAQ>> entries = new ArrayList<>();

    public FaqAdapter(FragmentActivity activity) {
        inflater = LayoutInflater.from(activity);
        Resources res = activity.getResources();
        groups = res.getStringArray(R.array.faq_groups);
        TypedArray arrays = res.obtainTypedArray(R.array.faq_entries);
        for (int i = 0; i < groups.length; i++) {
            // The entries array is read by group index, so it must list one array per title, in
            // the same order as faq_groups.
            String[] texts = res.getStringArray(arrays.getResourceId(i, 0));
            List<FAQ> faqs = new ArrayList<>();
            // The j + 1 < length test drops a trailing question that has no answer: an array of 5
            // items yields 2 FAQs, from items 0–1 and 2–3.
            for (int j = 0; j + 1 < texts.length; j += 2) {
                faqs.add(new FAQ(texts[j], texts[j + 1]));
            }
            entries.add(faqs);
        }
        // The TypedArray is released once every resource id has been read; it is not used after
        // this.
        arrays.recycle();
    }

    public FAQ getFaq(int groupPosition, int childPosition) {
        return entries.get(groupPosition).get(childPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return entries.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getFaq(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which stay fixed because the entries are read once and never
        // change.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_expandable_list_item_1, groups[groupPosition], convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_list_item_1, getFaq(groupPosition, childPosition).question, convertView, parent);
    }

    private View row(int layout, String html, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both layouts have a single TextView as root, so the
        // cast holds for either kind of row.
        TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(layout, parent, false));
        HelpDetailActivity.setHtmlText(view, html);
        return view;
    }
}
