// Stand-in for the engage library (not served by any registry): the unused marker type of the PublishFeaturedClusterRequest constructor (always passed null).
package com.google.android.engage.service;

final class zzan {}
