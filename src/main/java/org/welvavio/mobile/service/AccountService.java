package org.welvavio.mobile.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.admin.DownstreamServerInfo;
import org.welvavio.common.dao.DAOSettings;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.common.model.FeatureGroup;
import org.welvavio.common.model.Permission;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * The signed-in account: sign-in and activation, account details, the workspaces maps can go in,
 * the reporting opt-in, trial codes and account sync.
 */
@Singleton
public class AccountService extends BaseService {
    static final String SEEN_REPORTING_OPT_IN_KEY = "seen_reporting_opt_in";

    private final APIClientProvider api;
    private final ClientRequestHandler clientRequestHandler;
    private final DownstreamBackendMediaService mediaService;
    private final DownstreamServerInfo serverInfo;
    private final ILogger logger;

    @Inject
    public AccountService(APIClientProvider api, ClientRequestHandler clientRequestHandler, DownstreamBackendMediaService mediaService,
                          DownstreamServerInfo serverInfo, SQLiteDAO dao, MetricReporting metrics, ILogFactory logFactory) {
        super(dao, metrics);
        this.api = api;
        this.clientRequestHandler = clientRequestHandler;
        this.mediaService = mediaService;
        this.serverInfo = serverInfo;
        this.logger = logFactory.getLogger(AccountService.class);
    }

    private UserAccount requireAccount() throws HandlerStatusException {
        UserAccount account = dao.getOfflineAccount();
        if (account == null) throw new HandlerStatusException(401, "Not signed in");
        return account;
    }

    /** {isLoggedIn}; a signed-in account also becomes the metrics user. */
    public IJSONObject checkLoginAtAppStart() throws HandlerStatusException {
        return wrapBody(() -> {
            UserAccount account = dao.getOfflineAccount();
            if (account != null) metrics.setUserId(account.getId());
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            result.put("isLoggedIn", account != null);
            return result;
        });
    }

    /**
     * {id, properties}: the account's properties with "guest" and "hasOfflineTiles" (whether its
     * subscription may save layers to the device). 401 when nobody is signed in.
     */
    public IJSONObject getAccountInfo() throws HandlerStatusException {
        return wrapBody(() -> {
            UserAccount account = requireAccount();
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            IJSONObject properties = account.toGeoJSON(true).getJSONObject("properties");
            properties.put("guest", account.isGuest());
            properties.put("hasOfflineTiles", FeatureGroup.get(account).isOfflineData());
            result.put("id", account.getId());
            result.put("properties", properties);
            return result;
        });
    }

    /**
     * {workspaces: [{id, alias, isUser}]}: the signed-in account, then its groups by alias. With
     * canCreateMaps only the places this account may create maps in: not a guest's own account,
     * only groups it holds more than update access in.
     */
    public IJSONObject getWorkspaces(boolean canCreateMaps) throws HandlerStatusException {
        return wrapBody(() -> {
            UserAccount account = requireAccount();
            IJSONArray workspaces = RuntimeProperties.getJSONProvider().getJSONArray();
            if (!canCreateMaps || !account.isGuest()) workspaces.add(workspace(account, true));
            for (UserAccount group : account.getGroupsSorted(rel -> !canCreateMaps || rel.getType() > Permission.UPDATE.getLevel())) {
                workspaces.add(workspace(group, false));
            }
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            result.put("workspaces", workspaces);
            return result;
        });
    }

    private static IJSONObject workspace(UserAccount account, boolean isUser) {
        IJSONObject workspace = RuntimeProperties.getJSONProvider().getJSONObject();
        workspace.put("id", account.getId());
        workspace.put("alias", account.getAlias());
        workspace.put("isUser", isUser);
        return workspace;
    }

    /** The user's answer to the reporting question; the question is not asked again. */
    public void recordReportingOptIn(boolean accept) {
        metrics.setCollectionEnabled(accept);
        DAOSettings.putBoolean(dao, SEEN_REPORTING_OPT_IN_KEY, true);
    }

    /** {seen}: whether the reporting question has been answered. */
    public IJSONObject hasSeenReportingOptIn() {
        IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
        result.put("seen", DAOSettings.getBoolean(dao, SEEN_REPORTING_OPT_IN_KEY, false));
        return result;
    }

    /**
     * Links this device to the account the sign-in page activated, with the code and device name
     * the page returned; {id} of the account.
     */
    public IJSONObject finishActivation(String code, String name) throws HandlerStatusException {
        return wrapBody(() -> {
            metrics.setUserId("unknown");
            UserAccount account = clientRequestHandler.activateClient(code, RuntimeProperties.getUpstreamServer(), name);
            if (account == null) {
                metrics.log("Failed to activate account");
                throw new HandlerStatusException(500, "Failed to activate device");
            }
            metrics.setUserId(account.getId());
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            result.put("id", account.getId());
            return result;
        });
    }

    /** {url} of the upstream sign-in page for this device. */
    public IJSONObject buildSignInURL(String machineId, String groupId, String code, boolean guest, boolean signup) throws HandlerStatusException {
        return buildSignInURL(serverInfo, metrics, machineId, groupId, code, guest, signup);
    }

    /**
     * {url} of the upstream page that signs in (or signs up, or joins group groupId with its join
     * code) and activates a device named after machineName.
     */
    public static IJSONObject buildSignInURL(DownstreamServerInfo serverInfo, MetricReporting metrics, String machineName, String groupId,
                                             String code, boolean guest, boolean signup) throws HandlerStatusException {
        String name = serverInfo.getDeviceName(machineName == null ? "Mobile App" : "Mobile App on " + machineName);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", name);
        if (groupId != null && code != null) {
            params.put("joinGroup", groupId);
            params.put("joinCode", code);
        }
        if (guest) params.put("guest", true);
        if (signup) params.put("signup", true);
        StringBuilder url = new StringBuilder(RuntimeProperties.getUpstreamServer()).append("/app/activate/mobile");
        String linker = "?";
        try {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() == null) continue;
                url.append(linker).append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue().toString(), "UTF-8"));
                linker = "&";
            }
        } catch (UnsupportedEncodingException e) {
            metrics.logException(e);
            throw new HandlerStatusException(500, "Unable to build sign-in URL");
        }
        IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
        result.put("url", url.toString());
        return result;
    }

    /** {permission}: the signed-in account's access level in the account aid. */
    public IJSONObject checkGroupPermission(String aid) {
        UserAccount account = dao.getOfflineAccount();
        IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
        result.put("permission", account == null ? 0 : account.authGroup(aid));
        return result;
    }

    /**
     * {isValid, message, code}: what the upstream server says about a trial code.
     */
    public IJSONObject getTrialInfo(String code) throws HandlerStatusException {
        return wrapBody(() -> {
            IJSONObject info = api.request("GET", "/api/v1/trial/" + code, null);
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            boolean valid = info != null && info.getBoolean("isValid", false);
            result.put("isValid", valid);
            result.put("code", code);
            result.put("message", info != null && info.getString("message") != null ? info.getString("message")
                    : valid ? "Start this trial?" : "This trial code is not valid.");
            return result;
        }, "Unable to look up the trial code");
    }

    /** {message}: redeems a trial code for the signed-in account, then syncs the account. */
    public IJSONObject redeemTrial(String code) throws HandlerStatusException {
        return wrapBody(() -> {
            UserAccount account = requireAccount();
            IJSONObject response = api.request("POST", "/api/v1/trial/" + code, null);
            if (response == null) throw new HandlerStatusException(500, "Unable to activate the trial");
            api.syncAccount(account);
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            result.put("message", response.getString("message", "Trial activated"));
            return result;
        }, "Unable to activate the trial");
    }

    /** Fetches the account's objects list (not the maps' contents) from the upstream server. */
    public void shallowSyncAccount() throws HandlerStatusException {
        wrapBody(() -> {
            Pair<Boolean, Integer> result = api.syncAccountShallowSince0(requireAccount());
            if (!Boolean.TRUE.equals(result.getFirst())) {
                logger.e("Account sync failed with status " + result.getSecond());
                throw new HandlerStatusException(500, "Unable to sync account (HTTP " + result.getSecond() + ")");
            }
            return null;
        });
    }
}
