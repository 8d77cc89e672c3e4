// Stand-in for the engage library (not served by any registry): an action uri for one platform type.
package com.google.android.engage.common.datamodel;

import android.net.Uri;

public final class PlatformSpecificUri {
  private final int platformType;
  private final Uri actionUri;

  private PlatformSpecificUri(Builder builder) {
    platformType = builder.platformType;
    actionUri = builder.actionUri;
  }

  public static final class Builder {
    private int platformType;
    private Uri actionUri;

    public Builder setPlatformType(int platformType) {
      this.platformType = platformType;
      return this;
    }

    public Builder setActionUri(Uri actionUri) {
      this.actionUri = actionUri;
      return this;
    }

    public PlatformSpecificUri build() {
      return new PlatformSpecificUri(this);
    }
  }
}
