/*
 * Holds the message texts the WedAdapter logs, one public static field per message.
 */
package com.ibm.rcp.accounts.internal.wedadapter;

import org.eclipse.osgi.util.NLS;

/**
 * The messages that the WedAdapter logs.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rcp.accounts.internal.wedadapter.messages"; //$NON-NLS-1$

	public static String no_preferences;
	public static String error_saving;
	public static String no_uid;
	public static String error_removing;
	public static String error_reading;
	public static String error_url;

	static {
		// NLS fills each public static String field from the entry of the same key in the named
		// message bundle.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
