/*
 * Empty abstract base type with no members, for response classes to extend.
 */
package com.brivono.fs.trframework;

public abstract class BaseResponse {
}
