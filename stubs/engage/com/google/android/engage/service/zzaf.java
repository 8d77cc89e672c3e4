// Stand-in for the engage library (not served by any registry): the internal publish request, wrapping the holder it was made from.
package com.google.android.engage.service;

public final class zzaf {
  private final zzae request;

  zzaf(zzae request) {
    this.request = request;
  }
}
