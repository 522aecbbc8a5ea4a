/*
 * Pairs an access token string with an application ID so the pair can key per-token event state in
 * maps. equals and hashCode therefore compare both fields by value. Serialization writes a proxy
 * holding the two strings, and the proxy's readResolve builds a fresh key from them.
 */
package appevents;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import internal.Utils;

import java.io.Serializable;

/* package */ class AccessTokenKey implements Serializable {
  private final String accessTokenString;
  private final String applicationId;

  public AccessTokenKey(AccessToken accessToken) {
    this(accessToken.getToken(), FacebookSdk.getApplicationId());
  }

  public AccessTokenKey(String accessTokenString, String applicationId) {
    // Empty tokens become null, so a key built from "" equals one built from null and both hash
    // the same.
    this.accessTokenString = Utils.isNullOrEmpty(accessTokenString) ? null : accessTokenString;
    this.applicationId = applicationId;
  }

  // Serialized through a proxy that rebuilds the key on deserialization
  private Object writeReplace() {
    return new SerializationProxy(accessTokenString, applicationId);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AccessTokenKey)) {
      return false;
    }
    AccessTokenKey other = (AccessTokenKey) o;
    return (Utils.areObjectsEqual(other.accessTokenString, accessTokenString)
        && Utils.areObjectsEqual(other.applicationId, applicationId));
  }

  public String getAccessTokenString() {
    return accessTokenString;
  }

  public String getApplicationId() {
    return applicationId;
  }

  @Override
  public int hashCode() {
    int result = 0;
    // XORs the two field hashes, with each null field adding 0. A key with both fields null hashes
    // to 0, and equal keys always give equal hashes, matching equals.
    result = result ^ (accessTokenString == null ? 0 : accessTokenString.hashCode());
    result = result ^ (applicationId == null ? 0 : applicationId.hashCode());
    return result;
  }

  static class SerializationProxy implements Serializable {
    private final String accessTokenString;
    private final String applicationId;

    private SerializationProxy(String accessTokenString, String applicationId) {
      this.accessTokenString = accessTokenString;
      this.applicationId = applicationId;
    }

    /**
     * Goes through the public constructor, so the empty-to-null token rule is applied again after
     * deserialization.
     */
    private Object readResolve() {
      return new AccessTokenKey(accessTokenString, applicationId);
    }
  }
}
