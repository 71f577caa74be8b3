package com.ixnoria.sdk.core.device;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Wifi context from the wifi system at particular time.
 *
 * A wifi context object holds the connected access point information,
 * the list of scan results and a timestamp.
 *
 * The class is immutable. You may create desired wifi context with
 * {@link WifiContext.Builder}.
 */
public final class WifiContext {

  /** Timestamp of the current context. */
  private final long time;

  /** Connected Access point information. */
  private final WifiInfo connectedInfo;

  /** Scanned results. */
  private final List<ScanResult> scanResults;

  /**
   * Constructs a WifiContext from Builder.
   *
   * @param builder
   *          Builder object (must not be null.)
   */
  private WifiContext(Builder builder) {
    this.time = builder.time;
    this.connectedInfo = builder.connectedInfo;
    // The list is shared with the Builder. This does not break immutability, because the Builder
    // never exposes it and the getter copies it.
    this.scanResults = builder.scanResults;
  }

  /**
   * Gets timestamp associated to this context.
   *
   * @return timestamp of this object .
   */
  public long getTime() {
    return time;
  }

  /**
   * Returns the scan results of this context. This value is copied.
   *
   * @return list of ScanResult object (may be empty.)
   */
  public List<ScanResult> getScanResults() {
    // Callers can modify the returned list without affecting this context.
    return new ArrayList<ScanResult>(this.scanResults);
  }

  @Override
  public String toString() {
    return new StringBuilder(WifiContext.class.getSimpleName())
        .append("[")
        .append("time=").append(time)
        .append(",connected=").append(connectedInfo.toString())
        .append(",#APs=").append(scanResults.size())
        .append("]")
        .toString();
  }

  /**
   * Builder for {@link WifiContext} with necessary values as parameter.
   * The corresponding {@link WifiContext} is built by calling
   * {@link WifiContext.Builder#build()}.
   */
  public static class Builder {

    /** @see {@link WifiContext#time}. */
    private final long time;

    /** @see {@link WifiContext#connectedInfo}. */
    private final WifiInfo connectedInfo;

    /** @see {@link WifiContext#scanResults}. */
    private final List<ScanResult> scanResults;

    /**
     * Constructs a Builder for {@link WifiContext} with called-supplied values.
     * Scanned access point data is copied.
     *
     * @param timestamp
     *          must be non-negative value.
     * @param connectedApWifiInfo
     *          must not be null.
     * @param scanResultList
     *          must not be null.
     */
    public Builder(final long timestamp,
                   final WifiInfo connectedApWifiInfo,
                   final List<ScanResult> scanResultList) {
      if (timestamp < 0) {
        throw new IllegalArgumentException("time cannot be < 0");
      }
      else if (connectedApWifiInfo == null) {
        throw new IllegalArgumentException("connectedApWifiInfo cannot be null.");
      }
      else if (scanResultList == null) {
        throw new IllegalArgumentException("scanResultList cannot be null.");
      }
      this.time = timestamp;
      this.connectedInfo = connectedApWifiInfo;
      this.scanResults = new ArrayList<ScanResult>(scanResultList);
    }

    /**
     * Builds an existing WifiContext out of this Builder object.
     *
     * @return an instance of WifiContext.
     */
    public WifiContext build() {
      // Can be called repeatedly; every built context reads the same copied list.
      return new WifiContext(this);
    }

  }

}
