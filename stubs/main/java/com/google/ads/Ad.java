// Stand-in for the ad network SDK (com.google.ads): not the SDK itself, only the members this
// project calls. See README.md.
package com.google.ads;

/** Something that shows ads; handed to an AdListener. */
public interface Ad {
}
