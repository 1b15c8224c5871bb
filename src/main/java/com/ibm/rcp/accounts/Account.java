package com.ibm.rcp.accounts;

import java.util.Properties;

/**
 * An account: a set of string properties. The UID, name and type of the
 * account are kept under the "uid", "name" and "type" properties.
 */
public class Account {
	private Properties properties = new Properties();

	Account() {
	}

	public String getUID() {
		return properties.getProperty("uid"); //$NON-NLS-1$
	}

	public String getName() {
		return properties.getProperty("name"); //$NON-NLS-1$
	}

	public String getType() {
		return properties.getProperty("type"); //$NON-NLS-1$
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	/**
	 * Replaces all the properties of this account with the given ones.
	 */
	public void setProperties(Properties props) {
		properties.clear();
		properties.putAll(props);
	}

	/**
	 * @param copy true for a copy of the properties, false for the account's own
	 */
	public Properties getProperties(boolean copy) {
		return copy ? (Properties) properties.clone() : properties;
	}
}
