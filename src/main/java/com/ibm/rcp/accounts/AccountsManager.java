package com.ibm.rcp.accounts;

/**
 * Creates accounts. Get the one manager from {@link AccountsManagerFactory}.
 */
public class AccountsManager {

	AccountsManager() {
	}

	/**
	 * @return a new account of the given type
	 */
	public Account newAccount(String type) {
		Account account = new Account();
		account.setProperty("type", type); //$NON-NLS-1$
		return account;
	}
}
