/*
 * Collects the cluster types a caller intends to publish, checking each as it is added and
 * refusing to build an empty request. Values pass one by one through addIntendedClusterType into
 * an ImmutableList.Builder, and the constructor snapshots that builder into an immutable list that
 * keeps insertion order and duplicates.
 */
package com.google.android.engage.service;

import com.google.common.collect.ImmutableList;

public class ServiceAvailabilityRequest {
  private final ImmutableList<Integer> zza;

  public static class Builder {
    private final ImmutableList.Builder<Integer> zza = ImmutableList.builder();

    public Builder() {}

    public com.google.android.engage.service.ServiceAvailabilityRequest.Builder
        addAllIntendedClusterTypes(java.util.List<java.lang.Integer> clusterTypes) {
      // Each element is validated in turn, so a list like [3, 15] adds 3 and then throws on 15,
      // leaving 3 in the builder; a null element fails on unboxing.
      for (Integer clusterType : clusterTypes) {
        addIntendedClusterType(clusterType);
      }
      return this;
    }

    public com.google.android.engage.service.ServiceAvailabilityRequest.Builder
        addIntendedClusterType(int clusterType) {
      // Only cluster types 1 through 14 are accepted.
      switch (clusterType) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
          {
            zza.add(Integer.valueOf(clusterType));
            return this;
          }
        default:
          throw new IllegalArgumentException("Invalid cluster type: " + clusterType);
      }
    }

    public com.google.android.engage.service.ServiceAvailabilityRequest build() {
      // Builds a throwaway list only to test emptiness; the constructor builds again from the same
      // builder.
      if (zza.build().isEmpty()) {
        throw new IllegalStateException("intendedClusterTypes cannot be empty");
      }
      return new ServiceAvailabilityRequest(this, null);
    }

    static ImmutableList.Builder<Integer> zza(Builder builder) {
      return builder.zza;
    }
  }

  ServiceAvailabilityRequest(Builder builder, zzar marker) {
    zza = Builder.zza(builder).build();
  }

  public com.google.common.collect.ImmutableList<java.lang.Integer> getIntendedClusterTypes() {
    return zza;
  }
}
