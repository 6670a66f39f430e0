package com.ralnotor.troposphere.ads;

/** Handed to AdHandler.getAdView by the page that asks for an ad. */
public interface AdLoadListener {
}
