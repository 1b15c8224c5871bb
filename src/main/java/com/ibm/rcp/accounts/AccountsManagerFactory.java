package com.ibm.rcp.accounts;

/**
 * Hands out the one {@link AccountsManager}.
 */
public class AccountsManagerFactory {
	private static final AccountsManager manager = new AccountsManager();

	public static AccountsManager getAccountsManager() {
		return manager;
	}
}
