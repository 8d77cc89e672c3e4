// Stand-in for the engage library (not served by any registry): a TV episode entity holding the values set on its builder.
package com.google.android.engage.video.datamodel;

import android.net.Uri;
import com.google.android.engage.common.datamodel.Entity;
import com.google.android.engage.common.datamodel.Image;
import com.google.android.engage.common.datamodel.PlatformSpecificUri;
import com.google.common.collect.ImmutableList;

/**
 * The library's TvEpisodeEntity is read through getters such as getName(); this stub has none, so
 * what the builder sets stays in private fields that nothing reads back.
 */
public final class TvEpisodeEntity extends Entity {
  private final String entityId;
  private final String name;
  private final String showTitle;
  private final String seasonNumber;
  private final int episodeNumber;
  private final String episodeDisplayNumber;
  private final int availability;
  private final long durationMillis;
  private final Uri playBackUri;
  private final ImmutableList<PlatformSpecificUri> platformSpecificPlaybackUris;
  private final ImmutableList<Image> posterImages;
  private final int watchNextType;
  private final long lastEngagementTimeMillis;
  private final long lastPlayBackPositionTimeMillis;
  private final ImmutableList<String> genres;

  private TvEpisodeEntity(Builder builder) {
    entityId = builder.entityId;
    name = builder.name;
    showTitle = builder.showTitle;
    seasonNumber = builder.seasonNumber;
    episodeNumber = builder.episodeNumber;
    episodeDisplayNumber = builder.episodeDisplayNumber;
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
    private String showTitle;
    private String seasonNumber;
    private int episodeNumber;
    private String episodeDisplayNumber;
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

    public Builder setShowTitle(String showTitle) {
      this.showTitle = showTitle;
      return this;
    }

    public Builder setSeasonNumber(String seasonNumber) {
      this.seasonNumber = seasonNumber;
      return this;
    }

    public Builder setEpisodeNumber(int episodeNumber) {
      this.episodeNumber = episodeNumber;
      return this;
    }

    public Builder setEpisodeDisplayNumber(String episodeDisplayNumber) {
      this.episodeDisplayNumber = episodeDisplayNumber;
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

    public TvEpisodeEntity build() {
      return new TvEpisodeEntity(this);
    }
  }
}
