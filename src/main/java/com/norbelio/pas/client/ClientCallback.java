/*
 * Declares an empty callback interface with no methods.
 */
package com.norbelio.pas.client;

public interface ClientCallback {
}
