/*
 * Names of site attributes, with constant names kept exactly as written.
 */
package com.brivono.fs.trframework;

public enum SiteProperty {
  id,
  name,
  systemCode,
  address,
  webUrl,
  email,
  phone,
  IsInventoryOwner,
  MeteringRequired,
  logoPath,
  images,
}
