/*
 * Shows FAQ entries in an expandable list built by FaqAdapter, with the first group opened at
 * start. Tapping an entry starts HelpDetailActivity with that FAQ in the "faq" extra.
 */
package com.ralvidor.multimedia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.ralvidor.multimedia.activity.HelpDetailActivity;
import com.ralvidor.multimedia.adapter.FaqAdapter;
import com.ralvidor.multimedia.parcelable.FAQ;
import com.ralvidor.video.R;

public class FaqFragment extends BaseFragment {

    private ExpandableListView faqList;
    private FaqAdapter faqAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);

        faqList = view.findViewById(R.id.expLv);

        // The adapter is built from the host activity and kept in a field so the child-click
        // listener can look up the tapped entry.
        faqAdapter = new FaqAdapter(activity);

        // setting list adapter
        faqList.setAdapter(faqAdapter);
        faqList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // The group and child positions from the click select the parcelable FAQ that
                // becomes the detail screen's extra.
                FAQ faq = faqAdapter.getFaq(groupPosition, childPosition);
                Intent intent = new Intent(getActivity(), HelpDetailActivity.class);
                intent.putExtra("faq", faq);
                startActivity(intent);
                // Returning true marks the click as handled.
                return true;
            }
        });
        // Expanding group 0 requires the adapter to supply at least one group.
        faqList.expandGroup(0);

        return view;
    }
}
