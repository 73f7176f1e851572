/*
 * Integer string-resource ids; ScoreService reads wbgcLink as the base URL of its server requests.
 */
package com.alrario;

public final class ResourceIds {
	
	public static final class StringIds {
		public static final int app_name = 2131099697;
		public static final int wbgcLink = 2131099738;
	}
}
