/*
 * Checks that a LinearLayout root contains a Toolbar with ID toolbar, and throws a
 * NullPointerException naming that ID if it does not. The returned binding holds no views.
 */
package com.ralvidor.multimedia.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.ralvidor.video.R;

public final class ToolbarBinding {

  private ToolbarBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar) {
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    // id holds the required view that could not be found.
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast runs after the lookup, so a root that has the toolbar but is not a LinearLayout
      // fails with ClassCastException.
      return new ToolbarBinding((LinearLayout) rootView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
