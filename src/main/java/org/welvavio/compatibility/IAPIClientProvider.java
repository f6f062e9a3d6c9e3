/*
 * Declares the API client operations the shared code needs: requests to a verb and path with a
 * JSON body, either with error handling or returning an integer paired with the JSON result;
 * syncing and pushing accounts, maps, map objects and account objects; waking the sync threads;
 * reporting a status; deleting an account; and building a signed API URL. Only the two request
 * methods declare NetworkFailureException; the others report outcomes through return values such
 * as Boolean, Pair or IOExceptionable.
 */
package org.welvavio.compatibility;

import java.util.List;

import org.welvavio.base.IOExceptionable;
import org.welvavio.base.util.Pair;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.UserAccount;

public interface IAPIClientProvider {
	public void notifySyncThread();
	public void notifyMapSyncThread();

	public IJSONObject request(String verb, String path, IJSONObject body) throws NetworkFailureException;
	public Pair<Integer, IJSONObject> requestWithoutErrorHandling(String verb, String path, IJSONObject body) throws NetworkFailureException;

	public void registerActiveMapCheck(String mapId);

	CollaborativeMap pushPendingMap(CollaborativeMap map);

	public void pushMapObject(String mapId, String type, Class<? extends MapObject> classType, String id, MapObject mapObject);

	public boolean syncAccount(UserAccount account, Long lastSyncTime);
	public Pair<Boolean, Integer> syncAccount(UserAccount account);
	public IOExceptionable<Boolean> syncMap(CollaborativeMap map, boolean allowOverwrite);

	void syncAccountObjectsAsync(List<AccountObject> objects, String lastPushedSyncState);
	IOExceptionable<Boolean> syncAccountObject(AccountObject object);

	public void pushPendingSyncItems();
	public Pair<String, IJSONObject> pushPendingAccountObject(UserAccount account, AccountObject remoteCopy);

	public int getStatus();

	public void deleteAccount(UserAccount account);

	public Pair<String, StringBuilder> generateSignedAPIURL(String verb, String server, String path, IJSONObject json);
}
