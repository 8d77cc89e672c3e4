// Stand-in for the engage library (not served by any registry): the common type of the entities a cluster holds.
package com.google.android.engage.common.datamodel;

public abstract class Entity {}
