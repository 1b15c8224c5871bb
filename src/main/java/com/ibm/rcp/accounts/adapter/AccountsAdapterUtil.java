package com.ibm.rcp.accounts.adapter;

import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsManagerFactory;

import java.util.regex.Pattern;

/**
 * Helpers for accounts adapters.
 */
public class AccountsAdapterUtil {
	private static final String TEMP = "temp"; //$NON-NLS-1$

	/**
	 * @return a copy of the account, of the same type and properties, marked temporary
	 */
	public static Account createTempAccountCopy(Account account) {
		Account copy = AccountsManagerFactory.getAccountsManager().newAccount(account.getType());
		copy.setProperties(account.getProperties(false));
		copy.setProperty(TEMP, "true"); //$NON-NLS-1$
		return copy;
	}

	/**
	 * @return whether the account is a temporary copy, which can't be stored
	 */
	public static boolean isTempAccount(Account account) {
		return "true".equals(account.getProperties(false).getProperty(TEMP)); //$NON-NLS-1$
	}

	/**
	 * @return whether the value matches the pattern, where '*' stands for any text,
	 * ignoring case
	 */
	public static boolean matches(String pattern, String value) {
		String regex = Pattern.quote(pattern).replace("*", "\\E.*\\Q"); //$NON-NLS-1$ //$NON-NLS-2$
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value).matches();
	}
}
