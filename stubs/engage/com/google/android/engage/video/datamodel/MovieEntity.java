// Stand-in for the engage library (not served by any registry): a movie entity holding the values set on its builder.
package com.google.android.engage.video.datamodel;

import android.net.Uri;
import com.google.android.engage.common.datamodel.Entity;
import com.google.android.engage.common.datamodel.Image;
import com.google.android.engage.common.datamodel.PlatformSpecificUri;
import com.google.common.collect.ImmutableList;

/**
 * The library's MovieEntity is read through getters such as getName(); this stub has none, so what
 * the builder sets stays in private fields that nothing reads back.
 */
public final class MovieEntity extends Entity {
  private final String entityId;
  private final String name;
  private final int availability;
  private final long durationMillis;
  private final Uri playBackUri;
  private final ImmutableList<PlatformSpecificUri> platformSpecificPlaybackUris;
  private final ImmutableList<Image> posterImages;
  private final int watchNextType;
  private final long lastEngagementTimeMillis;
  private final long lastPlayBackPositionTimeMillis;
  private final ImmutableList<String> genres;

  private MovieEntity(Builder builder) {
    entityId = builder.entityId;
    name = builder.name;
    availability = builder.availability;
    durationMillis = builder.durationMillis;
    playBackUri = builder.playBackUri;
    platformSpecificPlaybackUris = builder.platformSpecificPlaybackUris.build();
    posterImages = builder.posterImages.build();
    watchNextType = builder.watchNextType;
    lastEngagementTimeMillis = builder.lastEngagementTimeMillis;
    lastPlayBackPositionTimeMillis = builder.lastPlayBackPositionTimeMillis;
    genres = builder.genres.build();
  }

  public static final class Builder {
    private String entityId;
    private String name;
    private int availability;
    private long durationMillis;
    private Uri playBackUri;
    private final ImmutableList.Builder<PlatformSpecificUri> platformSpecificPlaybackUris =
        ImmutableList.builder();
    private final ImmutableList.Builder<Image> posterImages = ImmutableList.builder();
    private int watchNextType;
    private long lastEngagementTimeMillis;
    private long lastPlayBackPositionTimeMillis;
    private final ImmutableList.Builder<String> genres = ImmutableList.builder();

    public Builder setEntityId(String entityId) {
      this.entityId = entityId;
      return this;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setAvailability(int availability) {
      this.availability = availability;
      return this;
    }

    public Builder setDurationMillis(long durationMillis) {
      this.durationMillis = durationMillis;
      return this;
    }

    public Builder setPlayBackUri(Uri playBackUri) {
      this.playBackUri = playBackUri;
      return this;
    }

    public Builder addPlatformSpecificPlaybackUri(PlatformSpecificUri uri) {
      platformSpecificPlaybackUris.add(uri);
      return this;
    }

    public Builder addPosterImage(Image image) {
      posterImages.add(image);
      return this;
    }

    public Builder setWatchNextType(int watchNextType) {
      this.watchNextType = watchNextType;
      return this;
    }

    public Builder setLastEngagementTimeMillis(long lastEngagementTimeMillis) {
      this.lastEngagementTimeMillis = lastEngagementTimeMillis;
      return this;
    }

    public Builder setLastPlayBackPositionTimeMillis(long lastPlayBackPositionTimeMillis) {
      this.lastPlayBackPositionTimeMillis = lastPlayBackPositionTimeMillis;
      return this;
    }

    public Builder addGenre(String genre) {
      genres.add(genre);
      return this;
    }

    public MovieEntity build() {
      return new MovieEntity(this);
    }
  }
}
