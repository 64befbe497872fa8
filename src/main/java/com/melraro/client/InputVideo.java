/*
 * Resource kind that adds nothing to PeerUnitRes; its simple class name enters the inherited id().
 */
package com.melraro.client;

public class InputVideo extends PeerUnitRes {
}
