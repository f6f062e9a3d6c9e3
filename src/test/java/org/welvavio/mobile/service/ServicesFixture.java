/*
 * Base for the service tests. Before each test, graph() builds a fresh in-memory SQLiteDAO, hangs
 * an AccountObjectManager off it and saves the starting accounts. Subclasses build the service
 * under test from dao, bus, metrics and logs, and use account() and rel() to add or change
 * accounts and memberships. Because the manager and its services refer to each other, they are
 * tied together through a DelegateFactory before the first get().
 */
package org.welvavio.mobile.service;

import javax.inject.Provider;

import org.junit.Before;
import org.welvavio.DownstreamEventBus;
import org.welvavio.MobileTestModule;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.AccountObjectManager_Dependencies_Factory;
import org.welvavio.common.acctobject.AccountObjectManager_Factory;
import org.welvavio.common.acctobject.CollaborativeMapService_Factory;
import org.welvavio.common.acctobject.IconService_Factory;
import org.welvavio.common.acctobject.PDFLinkService_Factory;
import org.welvavio.common.acctobject.ShortLinkService_Factory;
import org.welvavio.common.acctobject.TrackableAccessUrlService_Factory;
import org.welvavio.common.acctobject.TrackableDeviceService_Factory;
import org.welvavio.common.acctobject.TrackableFeedService_Factory;
import org.welvavio.common.acctobject.UserCredentialService_Factory;
import org.welvavio.common.acctobject.UserFolderService_Factory;
import org.welvavio.common.acctobject.UserGeoImageService_Factory;
import org.welvavio.common.acctobject.UserLayerService_Factory;
import org.welvavio.common.acctobject.UserTrackService_Factory;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountGroupRel;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SQLiteJDBCSource;

import dagger.internal.DelegateFactory;

/**
 * A real DAO wired to its account-object manager as the Dagger graph wires it, with account A1
 * signed in (plus subscription) and member (type 20) of group G1, and the event bus the
 * services publish on.
 */
public abstract class ServicesFixture {
	SQLiteDAO dao;
	AccountObjectManager manager;
	final DownstreamEventBus bus = new DownstreamEventBus();
	final MetricReporting metrics = MobileTestModule.metricReporting();
	/**
	 * The name-based getLogger ignores the name and returns this fixture's logger.
	 */
	final ILogFactory logs = new ILogFactory() {
		@Override
		public <T> ILogger getLogger(Class<T> clazz) {
			return LogFactory.getLogger(clazz);
		}

		@Override
		public ILogger getLogger(String loggerName) {
			return LogFactory.getLogger(ServicesFixture.class);
		}
	};

	@Before
	public void graph() {
		dao = new SQLiteDAO(SQLiteJDBCSource.getInMemoryDatabase(), new HashMapUpdatedCache());
		// Acts as the manager's provider while the services are built, since each service factory
		// needs a manager provider and the manager needs the services. get() works only after
		// setDelegate below.
		DelegateFactory<AccountObjectManager> m = new DelegateFactory<>();
		// A cache of the manager's own, separate from the one given to the DAO.
		HashMapUpdatedCache cache = new HashMapUpdatedCache();
		Provider<AccountObjectManager.Dependencies> deps = AccountObjectManager_Dependencies_Factory.create(() -> dao, () -> cache,
				UserLayerService_Factory.create(() -> dao, m), CollaborativeMapService_Factory.create(() -> dao, m),
				IconService_Factory.create(() -> dao, m), PDFLinkService_Factory.create(() -> dao, m),
				ShortLinkService_Factory.create(() -> dao, m), TrackableDeviceService_Factory.create(() -> dao, m),
				TrackableFeedService_Factory.create(() -> dao, m), TrackableAccessUrlService_Factory.create(() -> dao, m),
				UserCredentialService_Factory.create(() -> dao, m), UserGeoImageService_Factory.create(() -> dao, m),
				UserTrackService_Factory.create(() -> dao, m), UserFolderService_Factory.create(() -> dao, m));
		DelegateFactory.setDelegate(m, AccountObjectManager_Factory.create(deps));
		manager = m.get();
		// Set on the DAO once the manager exists, closing the loop between the two.
		dao.accountObjectManager = manager;
		account("A1", true, false);
		account("G1", false, false);
		rel("A1", "G1", 20);
	}

	void rel(String member, String group, int type) {
		UserAccountGroupRel rel = new UserAccountGroupRel();
		// The id joins member and group, e.g. "A1-G1", so each pair gets one predictable id.
		rel.setId(member + "-" + group);
		rel.setAccountId(member);
		rel.setReferenceAccountId(group);
		rel.setType(type);
		dao.saveAccountRel(rel);
	}

	UserAccount account(String id, boolean signedIn, boolean guest) {
		UserAccount a = new UserAccount();
		a.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(
				"{\"id\":\"" + id + "\",\"properties\":{\"alias\":\"" + id + "\",\"guest\":" + guest + ",\"featuresId\":\"plus\"}}"));
		a.setName(id.toLowerCase());
		// signedIn is passed to the DAO with the account. Tests call this again with an existing
		// id to change that account, as when A1 is made a guest.
		dao.saveAccount(a, signedIn);
		return a;
	}
}
