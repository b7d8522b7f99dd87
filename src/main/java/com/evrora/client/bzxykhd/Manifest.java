/*
 * Holds the JPUSH_MESSAGE permission name as a compile-time string constant.
 */
package com.evrora.client.bzxykhd;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.evrora.client.bzxykhd.system.permission.JPUSH_MESSAGE";
  }
}
