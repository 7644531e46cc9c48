package com.prineTor.gamespro.resources;

/**
 * Constant naming the C2D_MESSAGE permission string.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.atata.slasharena.permission.C2D_MESSAGE";
	}
}
