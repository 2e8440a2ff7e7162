/*
 * Discovery delegate base that adds only a public framework reference.
 */
package com.brivono.fs.trframework;

public abstract class DiscoveryDelegateBase implements TRDiscoveryRequest.TRDiscoveryDelegate {
   public TRFramework framework;
}
