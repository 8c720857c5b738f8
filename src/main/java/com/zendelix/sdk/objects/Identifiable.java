package com.zendelix.sdk.objects;

/**
 * Anything that has a backend id.
 */
public interface Identifiable {

    String getId();
}
