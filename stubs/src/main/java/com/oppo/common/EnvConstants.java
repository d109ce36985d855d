/*
 * Compile-time stand-in for the maker's EnvConstants, which BaseParams imports and which can't be had here.
 * BaseParams reads ENV at run time (and falls back to the release host where the class is absent).
 */
package com.oppo.common;

public class EnvConstants {
	public static int ENV = 0; // BaseParams.ENV_RELEASE
}
