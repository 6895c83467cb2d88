/*
 * Groups a consent form's name, Uri and signed date, all given to the constructor; the fields stay
 * public, so getters are not the only access.
 */
package com.lorvirix.axon.flask.models;

import android.net.Uri;

public class Consent {

  public String name;
  public Uri uri;
  // The date the consent form was signed on
  public String signedDate;

  public Consent (String name, Uri uri, String signedDate) {
    this.name = name;
    this.uri = uri;
    this.signedDate = signedDate;
  }

  public String getName() {
    return name;
  }
  public String getSignedDate() { return signedDate; }
  public Uri getUri() { return uri; }
}
