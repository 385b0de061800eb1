/*
 * An unchecked exception type with no members beyond its serialization identifier.
 */
package com.belretro.open.pcs;

public class PCSException extends RuntimeException{
	private static final long serialVersionUID = 826328840490525030L;
}
