package org.welvavio.common.util;

import org.welvavio.compatibility.SQLiteDAO;

/**
 * A background thread working on the DAO: each pass of work sits between beginTransaction and
 * closeTransaction, which open and close a unit of work on the DAO for this thread.
 */
public abstract class AsyncTransactionalEngine extends Thread {
	protected final SQLiteDAO dao;

	public AsyncTransactionalEngine(String name, SQLiteDAO dao) {
		super(name);
		this.dao = dao;
	}

	protected void beginTransaction() {
		dao.open();
	}

	protected void closeTransaction() {
		dao.close();
	}

	@Override
	public final void run() {
		doRun();
	}

	protected abstract void doRun();
}
