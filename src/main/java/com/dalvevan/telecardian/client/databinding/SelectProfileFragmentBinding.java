/*
 * Holds typed references to the views of the select_profile_fragment layout. inflate builds the
 * layout and optionally adds it to the parent, then passes it to bind. bind looks up each required
 * child by id and either builds the binding or throws, naming the first view it could not find.
 * The layout root serves as both the root view and the container.
 */
package com.dalvevan.telecardian.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dalvevan.telecardian.client.R;

public final class SelectProfileFragmentBinding {
  public final ImageView firstImage;

  public final LinearLayout firstLayout;

  public final ImageView secondImage;

  public final LinearLayout secondLayout;

  public final ConstraintLayout container;

  private final ConstraintLayout rootView;

  private SelectProfileFragmentBinding(ConstraintLayout rootView, ImageView firstImage,
      LinearLayout firstLayout, ImageView secondImage, LinearLayout secondLayout,
      ConstraintLayout container) {
    this.rootView = rootView;
    this.firstImage = firstImage;
    this.firstLayout = firstLayout;
    this.secondImage = secondImage;
    this.secondLayout = secondLayout;
    this.container = container;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToRoot false and adds the view itself, so the inflated layout root, not
   * parent, is what gets bound. parent may be null only when attachToParent is false.
   */
  public static SelectProfileFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.select_profile_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SelectProfileFragmentBinding bind(View rootView) {
    int id;
    // id is reassigned before each lookup, so when a lookup returns null and the labeled block is
    // left, id names the missing view.
    missingId: {
      id = R.id.first_image;
      ImageView firstImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.first_layout;
      LinearLayout firstLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = R.id.second_image;
      ImageView secondImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = R.id.second_layout;
      LinearLayout secondLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      // The root is itself the container, so container and rootView always refer to the same
      // object. A root that is not a ConstraintLayout fails this cast.
      ConstraintLayout container = (ConstraintLayout) rootView;

      return new SelectProfileFragmentBinding((ConstraintLayout) rootView, firstImage, firstLayout,
          secondImage, secondLayout, container);
    }
    // Reached only through a break. getResourceName turns the numeric id into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
