/*
 * Binds the views of the activity_view layout. inflate creates the layout under an optional parent
 * and passes its root to bind. bind looks up fourteen views by ID in a fixed order. It stops at
 * the first one that is missing and throws a NullPointerException carrying that ID's resource
 * name. The guide and toolbar sub-layouts are handed to GuideLayoutBinding.bind and
 * ToolbarBinding.bind, so their own required children are checked in the same pass. Ten of the
 * views found are exposed as public fields, and the root is reached through getRoot.
 */
package com.ralvidor.multimedia.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvidor.video.R;

public final class ActivityViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout adLayout;

  @NonNull
  public final ImageView clearButton;

  @NonNull
  public final FrameLayout container;

  /**
   * A nested binding rather than a view; through its fields the caller reaches the guide's image
   * and text.
   */
  @NonNull
  public final GuideLayoutBinding guideLayout;

  @NonNull
  public final TextView guideLogin;

  /**
   * Filled from the view with ID layoutHowTo.
   */
  @NonNull
  public final LinearLayout howToLayout;

  @NonNull
  public final ImageView logoView;

  @NonNull
  public final TextView nameView;

  /**
   * Filled from the view with ID tv_paste.
   */
  @NonNull
  public final TextView pasteButton;

  @NonNull
  public final EditText urlView;

  private ActivityViewBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout rlTopLayout, @NonNull FrameLayout adLayout,
      @NonNull ImageView clearButton, @NonNull FrameLayout container,
      @NonNull GuideLayoutBinding guideLayout, @NonNull TextView guideLogin,
      @NonNull LinearLayout howToLayout, @NonNull ImageView logoView, @NonNull TextView nameView,
      @NonNull ScrollView scroller, @NonNull ToolbarBinding toolbarLayout,
      @NonNull TextView pasteButton, @NonNull RelativeLayout urlLayout, @NonNull EditText urlView) {
    this.rootView = rootView;
    this.adLayout = adLayout;
    this.clearButton = clearButton;
    this.container = container;
    this.guideLayout = guideLayout;
    this.guideLogin = guideLogin;
    this.howToLayout = howToLayout;
    this.logoView = logoView;
    this.nameView = nameView;
    this.pasteButton = pasteButton;
    this.urlView = urlView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the login binding, parent only supplies layout parameters here. It must be non-null
    // when attachToParent is true, because the view is added to it below.
    View root = inflater.inflate(R.layout.activity_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityViewBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // The lookups run in the order written, so when several views are missing, only the first one
    // in this order appears in the exception.
    missingId: {
      id = R.id.RLTopLayout;
      RelativeLayout RLTopLayout = rootView.findViewById(id);
      if (RLTopLayout == null) {
        break missingId;
      }

      id = R.id.adLayout;
      FrameLayout adLayout = rootView.findViewById(id);
      if (adLayout == null) {
        break missingId;
      }

      id = R.id.clearButton;
      ImageView clearButton = rootView.findViewById(id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.guideLayout;
      View guideLayout = rootView.findViewById(id);
      if (guideLayout == null) {
        break missingId;
      }
      // If the guide layout is present but lacks one of its children, the exception comes from
      // GuideLayoutBinding.bind and names that inner ID, not guideLayout.
      GuideLayoutBinding binding_guideLayout = GuideLayoutBinding.bind(guideLayout);

      id = R.id.guideLogin;
      TextView guideLogin = rootView.findViewById(id);
      if (guideLogin == null) {
        break missingId;
      }

      id = R.id.layoutHowTo;
      LinearLayout layoutHowTo = rootView.findViewById(id);
      if (layoutHowTo == null) {
        break missingId;
      }

      id = R.id.logoView;
      ImageView logoView = rootView.findViewById(id);
      if (logoView == null) {
        break missingId;
      }

      id = R.id.nameView;
      TextView nameView = rootView.findViewById(id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.scroller;
      ScrollView scroller = rootView.findViewById(id);
      if (scroller == null) {
        break missingId;
      }

      id = R.id.toolbarLayout;
      View toolbarLayout = rootView.findViewById(id);
      if (toolbarLayout == null) {
        break missingId;
      }
      // In the same way, a toolbar layout without its toolbar makes ToolbarBinding.bind throw,
      // naming the toolbar ID.
      ToolbarBinding binding_toolbarLayout = ToolbarBinding.bind(toolbarLayout);

      id = R.id.tv_paste;
      TextView tvPaste = rootView.findViewById(id);
      if (tvPaste == null) {
        break missingId;
      }

      id = R.id.urlLayout;
      RelativeLayout urlLayout = rootView.findViewById(id);
      if (urlLayout == null) {
        break missingId;
      }

      id = R.id.urlView;
      EditText urlView = rootView.findViewById(id);
      if (urlView == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other root type fails this cast only after all
      // fourteen lookups have succeeded.
      return new ActivityViewBinding((RelativeLayout) rootView, RLTopLayout, adLayout, clearButton,
          container, binding_guideLayout, guideLogin, layoutHowTo, logoView, nameView, scroller,
          binding_toolbarLayout, tvPaste, urlLayout, urlView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
