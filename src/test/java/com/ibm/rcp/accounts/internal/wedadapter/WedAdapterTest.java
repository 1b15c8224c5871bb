/*
 * Starts an Equinox framework for each test, installs the accounts bundle with the bundles it
 * needs, and drives the AccountsAdapter service that the bundle registers. Every test adds
 * accounts through add and checks what the store returns afterwards. Each test gets its own
 * instance area, so preferences start empty. The restart test stops the framework and starts a new
 * one on the same instance area, so the accounts and the UID counter are read back from there.
 */
package com.ibm.rcp.accounts.internal.wedadapter;

import static org.junit.Assert.*;

import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsException;
import com.ibm.rcp.accounts.AccountsManagerFactory;
import com.ibm.rcp.accounts.adapter.AccountsAdapter;
import com.ibm.rcp.accounts.adapter.AccountsAdapterUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.prefs.Preferences;

/**
 * Runs the jobs of the accounts bundle, started by Equinox, through its AccountsAdapter service.
 */
public class WedAdapterTest {
	private File instanceArea;
	private Framework framework;
	private Bundle bundle;
	private AccountsAdapter adapter;

	@Before
	public void setUp() throws Exception {
		// The nanoTime suffix gives each test a fresh instance area, so the first account added
		// always gets UID "1".
		instanceArea = new File("target/osgi-test/workspace-" + System.nanoTime());
		start();
	}

	@After
	public void tearDown() throws Exception {
		// Stopping the framework stops the accounts bundle, whose activator disposes of the
		// adapter and so saves the accounts; the restart test relies on this.
		framework.stop();
		framework.waitForStop(10000);
	}

	private void start() throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, "target/osgi-test/storage");
		// Cleans the framework storage when each new framework is first initialized, so bundles
		// from an earlier run don't linger; accounts survive a restart because they live in the
		// instance area instead.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("osgi.instance.area", instanceArea.getPath());
		// Offers the public accounts packages from the test's class path through the system
		// bundle, so the adapter types that the test casts to can be shared with the bundle.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.ibm.rcp.accounts,com.ibm.rcp.accounts.adapter");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		// Installs and starts the bundle of each jar holding one of these classes, from its
		// code-source location, before the accounts bundle, so that bundle can resolve against
		// them.
		Class[] bundled = { IPath.class, Preferences.class, InstanceScope.class };
		for (int i = 0; i < bundled.length; i++) {
			context.installBundle(bundled[i].getProtectionDomain().getCodeSource().getLocation().toString()).start();
		}
		// The reference: prefix installs the compiled classes directory in place, without copying
		// it into framework storage.
		bundle = context.installBundle("reference:" + new File("target/classes").toURI());
		bundle.start();
		// The service looked up here is the one AccountsPlugin.start registers.
		adapter = (AccountsAdapter) context.getService(context.getServiceReference(AccountsAdapter.class.getName()));
	}

	/**
	 * Builds a mail account with a name and one extra property and stores it; the returned object
	 * is the one passed to addAccount.
	 */
	private Account add(String name, String key, String value) throws AccountsException {
		Account account = AccountsManagerFactory.getAccountsManager().newAccount("mail");
		account.setProperty("name", name);
		account.setProperty(key, value);
		adapter.addAccount(account);
		return account;
	}

	/**
	 * Asserts that exactly one account came back, then returns its name.
	 */
	private static String name(List accounts) {
		assertEquals(1, accounts.size());
		return ((Account) accounts.get(0)).getName();
	}

	@Test
	public void startRegistersTheAdapter() {
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals("WED", adapter.getUID());
	}

	@Test
	public void addGivesCountedUIDsAndStoresUIDAndType() throws Exception {
		// UIDs are counted from 1, so the second account gets "2".
		assertEquals("1", add("Mail", "server", "https://mail.example.com/").getUID());
		add("News", "server", "https://news.example.com/");
		Account stored = adapter.getAccount("2");
		assertEquals("News", stored.getName());
		assertEquals("2", stored.getUID());
		assertEquals("mail", stored.getType());
	}

	@Test
	public void updateReplacesTheStoredProperties() throws Exception {
		add("Mail", "server", "https://mail.example.com/");
		Account account = adapter.getAccount("1");
		// Works on a copy so that removing "server" doesn't change the fetched account until
		// setProperties replaces its whole set.
		Properties props = account.getProperties(true);
		props.remove("server");
		props.put("name", "Renamed");
		account.setProperties(props);
		adapter.updateAccount(account);
		Account stored = adapter.getAccount("1");
		assertEquals("Renamed", stored.getName());
		assertNull(stored.getProperties(false).get("server"));
	}

	@Test
	public void refusalsCarryTheirCodes() throws Exception {
		Account stored = add("Mail", "server", "https://mail.example.com/");
		Account unknown = AccountsManagerFactory.getAccountsManager().newAccount("mail");
		unknown.setProperty("uid", "9");
		// The update fails with 113 because no account with UID "9" is stored, and the last
		// assertion shows the failed update stored nothing.
		assertEquals("Accounts error 113", assertThrows(AccountsException.class, () -> adapter.updateAccount(unknown)).getMessage());
		Account temp = AccountsAdapterUtil.createTempAccountCopy(stored);
		assertEquals("Accounts error 119", assertThrows(AccountsException.class, () -> adapter.addAccount(temp)).getMessage());
		assertEquals("Accounts error 119", assertThrows(AccountsException.class, () -> adapter.updateAccount(temp)).getMessage());
		assertNull(adapter.getAccount("9"));
	}

	@Test
	public void removeReturnsTheRemovedAccount() throws Exception {
		add("Mail", "server", "https://mail.example.com/");
		assertEquals("Mail", adapter.removeAccount("1").getName());
		assertNull(adapter.getAccount("1"));
		// A second removal of the same UID returns null.
		assertNull(adapter.removeAccount("1"));
	}

	@Test
	public void getByUIDAndByNameIgnoringCase() throws Exception {
		add("Mail", "server", "https://mail.example.com/");
		assertEquals("Mail", adapter.getAccount("1").getName());
		assertEquals("1", adapter.getAccountByName("MAIL").getUID());
		assertNull(adapter.getAccount("2"));
		assertNull(adapter.getAccountByName("News"));
	}

	@Test
	public void listAllNamedAccounts() throws Exception {
		add("Mail", "server", "https://mail.example.com/");
		// This account has no name, so getAllAccounts leaves it out.
		adapter.addAccount(AccountsManagerFactory.getAccountsManager().newAccount("mail"));
		assertEquals("Mail", name(adapter.getAllAccounts()));
	}

	@Test
	public void queryByAnyPropertyIgnoringCase() throws Exception {
		add("Mail", "folder", "Inbox");
		add("News", "folder", "Outbox");
		assertEquals("Mail", name(adapter.getAccounts("folder", "INBOX")));
	}

	@Test
	public void wildcardServersMatchTheAskedServer() throws Exception {
		add("Docs", "server", "https://*.example.net/");
		Account stored = add("Wiki", "server", "https://*.example.org/");
		stored.setProperty("authserver", "https://login.example.org/");
		adapter.updateAccount(stored);
		// The Docs pattern comes back as a temporary copy carrying the asked server in place of
		// the wildcard.
		Account docs = (Account) adapter.getAccounts("server", "https://DOCS.example.net/").get(0);
		assertTrue(AccountsAdapterUtil.isTempAccount(docs));
		assertEquals("https://DOCS.example.net/", docs.getProperties(false).get("server"));
		// Wiki, which has an authserver, comes back as stored with its wildcard pattern intact.
		Account wiki = (Account) adapter.getAccounts("server", "https://wiki.example.org/").get(0);
		assertFalse(AccountsAdapterUtil.isTempAccount(wiki));
		assertEquals("https://*.example.org/", wiki.getProperties(false).get("server"));
		// The dot before "example" must match literally, so the bare domain matches neither
		// pattern.
		assertTrue(adapter.getAccounts("server", "https://example.net/").isEmpty());
	}

	@Test
	public void lookUpByServerWithTheDefaultPort() throws Exception {
		add("Intranet", "server", "http://intra.example.com:80/app");
		// The stored port 80, the HTTP default, matches an asked URL with no port.
		assertEquals("Intranet", name(adapter.getAccountsByServer("http://intra.example.com/app")));
	}

	@Test
	public void lookUpByServerVariants() throws Exception {
		add("Mail", "server", "https://mail.example.com/");
		add("Notes", "server", "notes-server");
		// The stored https URL still matches although the asked one differs in scheme, path and
		// query, while a different port (8080) finds nothing.
		assertEquals("Mail", name(adapter.getAccountsByServer("http://mail.example.com/inbox/today?x=1")));
		assertEquals("Notes", name(adapter.getAccountsByServer("notes-server")));
		assertTrue(adapter.getAccountsByServer("http://mail.example.com:8080/").isEmpty());
	}

	@Test
	public void accountsAndCounterSurviveARestart() throws Exception {
		add("Mail", "server", "https://mail.example.com/");
		tearDown();
		start();
		// The fresh adapter reads the account back, and the counter carries on, giving the next
		// account "2".
		assertEquals("Mail", adapter.getAccount("1").getName());
		assertEquals("2", add("News", "server", "https://news.example.com/").getUID());
	}
}
