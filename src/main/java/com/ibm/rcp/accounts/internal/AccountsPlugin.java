package com.ibm.rcp.accounts.internal;

import com.ibm.rcp.accounts.adapter.AccountsAdapter;
import com.ibm.rcp.accounts.internal.wedadapter.WedAdapter;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator of the accounts bundle. It registers the accounts store,
 * the {@link WedAdapter}, as an OSGi service under {@link AccountsAdapter}'s name.
 */
public class AccountsPlugin implements BundleActivator {
	private static AccountsPlugin plugin;

	private BundleContext bundleContext;
	private WedAdapter adapter;

	public AccountsPlugin() {
		plugin = this;
	}

	public static AccountsPlugin getDefault() {
		return plugin;
	}

	public BundleContext getBundleContext() {
		return bundleContext;
	}

	public void start(BundleContext context) throws Exception {
		bundleContext = context;
		adapter = new WedAdapter();
		context.registerService(AccountsAdapter.class.getName(), adapter, null);
	}

	/**
	 * Disposes of the adapter, which saves the accounts.
	 */
	public void stop(BundleContext context) throws Exception {
		adapter.dispose();
	}
}
