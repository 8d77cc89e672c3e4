// Stand-in for the engage library (not served by any registry): an image with its uri, size in pixels and accessibility text.
package com.google.android.engage.common.datamodel;

import android.net.Uri;

/**
 * The library's Image has getters such as getImageUri(); this stub has none, so its values can't
 * be read back.
 */
public final class Image {
  private final Uri imageUri;
  private final int widthInPixel;
  private final int heightInPixel;
  private final String accessibilityText;

  private Image(Builder builder) {
    imageUri = builder.imageUri;
    widthInPixel = builder.widthInPixel;
    heightInPixel = builder.heightInPixel;
    accessibilityText = builder.accessibilityText;
  }

  public static final class Builder {
    private Uri imageUri;
    private int widthInPixel;
    private int heightInPixel;
    private String accessibilityText;

    public Builder setImageUri(Uri imageUri) {
      this.imageUri = imageUri;
      return this;
    }

    public Builder setImageWidthInPixel(int widthInPixel) {
      this.widthInPixel = widthInPixel;
      return this;
    }

    public Builder setImageHeightInPixel(int heightInPixel) {
      this.heightInPixel = heightInPixel;
      return this;
    }

    public Builder setAccessibilityText(String accessibilityText) {
      this.accessibilityText = accessibilityText;
      return this;
    }

    public Image build() {
      return new Image(this);
    }
  }
}
