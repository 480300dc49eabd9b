/*
 * Binds a guide layout whose root is a LinearLayout holding four image views and four text views.
 * ActivityViewBinding.bind calls bind with the included guide view. bind checks all eight IDs in
 * order and throws a NullPointerException naming the first one that is missing. Of the eight
 * views, the binding keeps only the third image and the third text.
 */
package com.ralvidor.multimedia.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralvidor.video.R;

public final class GuideLayoutBinding {
  @NonNull
  public final ImageView guideImage;

  @NonNull
  public final TextView guideText;

  /**
   * guideImage and guideText take the views with IDs imgHowTo3 and tvHowTo3. The other six views
   * are looked up only so that their absence is reported.
   */
  private GuideLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout rootLayout,
      @NonNull ImageView howTo1Image, @NonNull ImageView howTo2Image,
      @NonNull ImageView howTo3Image, @NonNull ImageView howTo4Image, @NonNull TextView howTo1Text,
      @NonNull TextView howTo2Text, @NonNull TextView howTo3Text, @NonNull TextView howTo4Text) {
    this.guideImage = howTo3Image;
    this.guideText = howTo3Text;
  }

  @NonNull
  public static GuideLayoutBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException instead of the missing-ID message.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.imgHowTo1;
      ImageView howTo1Image = rootView.findViewById(id);
      if (howTo1Image == null) {
        break missingId;
      }

      id = R.id.imgHowTo2;
      ImageView howTo2Image = rootView.findViewById(id);
      if (howTo2Image == null) {
        break missingId;
      }

      id = R.id.imgHowTo3;
      ImageView howTo3Image = rootView.findViewById(id);
      if (howTo3Image == null) {
        break missingId;
      }

      id = R.id.imgHowTo4;
      ImageView howTo4Image = rootView.findViewById(id);
      if (howTo4Image == null) {
        break missingId;
      }

      id = R.id.tvHowTo1;
      TextView howTo1Text = rootView.findViewById(id);
      if (howTo1Text == null) {
        break missingId;
      }

      id = R.id.tvHowTo2;
      TextView howTo2Text = rootView.findViewById(id);
      if (howTo2Text == null) {
        break missingId;
      }

      id = R.id.tvHowTo3;
      TextView howTo3Text = rootView.findViewById(id);
      if (howTo3Text == null) {
        break missingId;
      }

      id = R.id.tvHowTo4;
      TextView howTo4Text = rootView.findViewById(id);
      if (howTo4Text == null) {
        break missingId;
      }

      return new GuideLayoutBinding(rootLayout, rootLayout, howTo1Image, howTo2Image,
          howTo3Image, howTo4Image, howTo1Text, howTo2Text, howTo3Text, howTo4Text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
