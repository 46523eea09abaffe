// Stands in for the ads SDK's AdMob mediation adapter class, which ads.AdRequest.Builder only
// compares network-extras classes against. Nothing is mediated.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {}
