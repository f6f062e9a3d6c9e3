/*
 * Holds one user account as a persistence entity with its owned collections, and turns it to and
 * from a GeoJSON Feature whose "properties" object carries profile, subscription and flag data.
 * Access decisions are built on the account's group relations: auth and authGroup return a
 * permission level for another account or collection id, and the subscription and feature-group
 * checks look at the groups' reference accounts. The JPA mapping annotations sit on getters, so
 * the provider reads and writes state through these accessors, and computed getters are marked
 * @Transient to keep them out of the mapping. Every collection getter creates an empty list on
 * first use, so callers never get null back from one.
 */
package org.welvavio.common.model;

import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserAccount implements IGeoJSONSerializable {

	/**
	 * Property-name constants; the alias, email, first-name and last-name ones key the GeoJSON
	 * properties written by toGeoJSON and read by fromGeoJSON.
	 */
	public static final String ID_FIELD_NAME = "id";
	public static final String NAME_FIELD_NAME = "name";
	public static final String EMAIL_FIELD_NAME = "email";
	public static final String FIRST_NAME_FIELD_NAME = "firstName";
	public static final String LAST_NAME_FIELD_NAME = "lastName";
	public static final String ALIAS_FIELD_NAME = "alias";
	public static final String FROM_SAR_FIELD_NAME = "fromSar";
	public static final String STRIPE_ID_FIELD_NAME = "stripeID";

	/**
	 * Epoch-millisecond cutoff compared against lastLogin in isLoginBroken.
	 */
	private static final long SITE_MERGE_TIMESTAMP = 1642348800000l;

	/**
	 * Name prefixes that mark the login provider; getProviderForName returns the text before the
	 * first colon, e.g. "google:abc" gives "google".
	 */
	public static final String GOOGLE_NAME_PREFIX = "google:";
	public static final String FACEBOOK_NAME_PREFIX = "facebook:";
	public static final String MICROSOFT_NAME_PREFIX = "msft:";
	public static final String YAHOO_NAME_PREFIX = "yahoo:";

	/**
	 * Older names start with a full URL rather than a "provider:" prefix, so getProviderForName
	 * checks these two before splitting on the colon.
	 */
	public static final String GOOGLE_LEGACY_NAME_PREFIX = "https://www.google.com";
	public static final String YAHOO_LEGACY_NAME_PREFIX = "https://me.yahoo.com";

	/**
	 * Names with this prefix are service accounts; auth also expects them as prefix + group
	 * reference account id + "_" + rest.
	 */
	public static final String SERVICE_ACCOUNT_NAME_PREFIX = "svc:";

	private String name;
	private String featureGroupId;
	private String email;
	private Boolean emailVerified;
	private String firstName;
	private String lastName;
	private Boolean allowMessages;
	private Boolean guest;
	private String alias;
	private Boolean admin;
	private Long lastLogin;
	private String motdHash;

	private Boolean subscriptionRenew;
	private Long subscriptionExpires;
	private String subscriptionType;
	private String subscriptionStatus;

	private String migrationCode;
	private String stripeID;

	private String authKey;
	private String authId;
	private String id;

	private Long updated;

	private Long privacyOptOutTime;
	private Long lastSeenAnnouncementTime;
	private Long lastSync;

	private Boolean fromSar;
	/**
	 * Null means no flags were received; fromGeoJSON replaces the whole set whenever the key is
	 * present.
	 */
	private Set<String> featureFlags;

	private List<CollaborativeMap> tenants;
	private List<PDFLink> pdfs;
	private List<UserLayer> layers;
	private List<Icon> icons;
	private List<ShortLink> shortLinks;

	private List<UserCredential> credentials;

	private List<UserTrack> tracks;
	private List<UserGeoImage> geoImages;

	private List<UserAccountMapRel> mapRels;

	private List<UserAlias> logins;

	private List<TrackableDevice> trackableDevices;
	private List<TrackableFeed> trackableFeeds;
	private List<TrackableAccessUrl> trackableUrls;

	private List<UserAccountGroupRel> groupRels;
	private List<UserFolder> folders;

	private List<UserNote> notes;
	private List<UserEvent> events;

	@Override
	public IJSONObject toGeoJSON() {
		// The no-argument form always includes the sensitive properties.
		return toGeoJSON(true);
	}

	/**
	 * With includeSensitiveProperties false the result has only type, id, and class plus title in
	 * properties; title is the masked handle from getHandle, not the raw email.
	 */
	public IJSONObject toGeoJSON(boolean includeSensitiveProperties) {
		IJSONObject root = RuntimeProperties.getJSONProvider().getJSONObject();
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		// The properties object is attached before it is filled; the later puts still show up in
		// root only because the same object is changed afterwards.
		root.put("properties", properties);
		root.put("type", "Feature");
		root.put("id", getId());
		properties.put("class", "UserAccount");
		properties.put("title", getHandle());
		if(includeSensitiveProperties) {
			properties.put(ALIAS_FIELD_NAME, getAlias());
			properties.put(EMAIL_FIELD_NAME, getEmail());
			properties.put(FIRST_NAME_FIELD_NAME, getFirstName());
			properties.put(LAST_NAME_FIELD_NAME, getLastName());
			properties.putAll(getSubscriptionProperties());
			properties.put("guest", isGuest());
			properties.put("updated", getUpdated());
			// The key is written only when flags exist, which lets fromGeoJSON tell "no flags"
			// apart from "empty set".
			if(featureFlags != null) properties.put("featureFlags", RuntimeProperties.getJSONProvider().getJSONArray(featureFlags.toArray(new String[0])));
			// lastSync goes out only when the runtime is not upstream.
			if(!RuntimeProperties.isUpstream()) {
				properties.put("lastSync", getLastSync());
			}
		}
		return root;
	}

	@Transient
	public IJSONObject getSubscriptionProperties() {
		IJSONObject o = RuntimeProperties.getJSONProvider().getJSONObject();
		o.put("subscriptionRenew", getSubscriptionRenew());
		o.put("subscriptionExpires", getSubscriptionExpires());
		o.put("subscriptionType", getSubscriptionType());
		// featuresId carries the computed id, so upstream it reads "free" whenever the personal
		// subscription is not valid, even if featureGroupId holds something else.
		o.put("featuresId", getComputedFeatureGroupId());
		o.put("subscriptionStatus", getSubscriptionStatus());
		return o;
	}

	@Override
	public void fromGeoJSON(IJSONObject root) {
		// The name, which is the @Id, is not read here; only the id stored in the apiKey column
		// comes from the JSON.
		setId(root.getString("id"));
		IJSONObject properties = root.getJSONObject("properties");
		if(properties.has(ALIAS_FIELD_NAME, true)) setAlias(properties.getString(ALIAS_FIELD_NAME));
		else setAlias(properties.getString("title"));
		if(properties.has(EMAIL_FIELD_NAME, false)) setEmail(properties.getString(EMAIL_FIELD_NAME));
		if(properties.has(FIRST_NAME_FIELD_NAME, false)) setFirstName(properties.getString(FIRST_NAME_FIELD_NAME));
		if(properties.has(LAST_NAME_FIELD_NAME, false)) setLastName(properties.getString(LAST_NAME_FIELD_NAME));
		// All four subscription values are read only when subscriptionRenew is present; the other
		// three are then read without their own presence checks.
		if(properties.has("subscriptionRenew", true)) {
			this.setSubscriptionRenew(properties.getBoolean("subscriptionRenew"));
			this.setSubscriptionExpires(properties.getLong("subscriptionExpires"));
			this.setSubscriptionType(properties.getString("subscriptionType"));
			this.setSubscriptionStatus(properties.getString("subscriptionStatus"));
		}
		if(properties.has("featuresId", true)) {
			this.setFeatureGroupId(properties.getString("featuresId"));
		}
		if(properties.has("guest", false)) this.setGuest(properties.getBoolean("guest"));
		// authKey and authId are accepted on input although toGeoJSON never writes them.
		if(properties.has("authKey", true)) this.setAuthKey(properties.getString("authKey"));
		if(properties.has("authId", true)) this.setAuthId(properties.getString("authId"));
		if(properties.has("updated", true)) this.setUpdated(properties.getLong("updated"));
		if(properties.has("lastSync", true)) this.setLastSync(properties.getLong("lastSync"));
		if(properties.has("featureFlags", true)) {
			this.featureFlags = new HashSet<String>();
			// Each array element is turned into a string with String.valueOf, so non-string JSON
			// values are stored as their text.
			for(Object flag : properties.getJSONArray("featureFlags").toList()) featureFlags.add(String.valueOf(flag));
		}
	}

	@Id
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * mappedBy makes the other side's "account" field the owner of the link; adding to this list
	 * alone does not set the relation in the database.
	 */
	@OneToMany(mappedBy="account")
	public List<CollaborativeMap> getTenants() {
		if(tenants == null) tenants = new ArrayList<CollaborativeMap>();
		return tenants;
	}

	public void setTenants(List<CollaborativeMap> tenants) {
		this.tenants = tenants;
	}

	@OneToMany(mappedBy="account")
	public List<PDFLink> getPdfs() {
		if(pdfs == null) pdfs = new ArrayList<PDFLink>();
		return pdfs;
	}

	public void setPdfs(List<PDFLink> pdfs) {
		this.pdfs = pdfs;
	}
	
	@OneToMany(mappedBy="account")
	public List<UserLayer> getLayers() {
		if(layers == null) layers = new ArrayList<UserLayer>();
		return layers;
	}
	
	public void setLayers(List<UserLayer> layers) {
		this.layers = layers;
	}
	
	@OneToMany(mappedBy="account")
	public List<Icon> getIcons() {
		if(icons == null) icons = new ArrayList<Icon>();
		return icons;
	}
	
	public void setIcons(List<Icon> icons) {
		this.icons = icons;
	}
	
	@OneToMany(mappedBy="account")
	public List<ShortLink> getShortLinks() {
		if(shortLinks == null) shortLinks = new ArrayList<ShortLink>();
		return shortLinks;
	}
	
	public void setShortLinks(List<ShortLink> shortLinks) {
		this.shortLinks = shortLinks;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean isEmailVerified() {
		return emailVerified;
	}

	public void setEmailVerified(Boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public Boolean getAllowMessages() {
		// An unset value counts as allowing messages.
		return allowMessages == null ? Boolean.TRUE : allowMessages;
	}

	public void setAllowMessages(Boolean allowMessages) {
		this.allowMessages = allowMessages;
	}

	public Boolean isGuest() {
		// A null flag is replaced by false in the field itself, so this getter also writes to the
		// entity.
		if(guest == null) guest = false;
		return guest;
	}

	public void setGuest(Boolean guest) {
		this.guest = guest;
	}

	@Transient
	public Boolean canCreateMap() {
		// Guests may create a map only if at least one group relation has a type at or above the
		// WRITE level; a guest with no groups gets false, and non-guests always get true.
		if(isGuest()) {
			boolean canCreate = false;
			for(UserAccountGroupRel rel : getGroupRels()) {
				canCreate |= rel.getType() >= Permission.WRITE.getLevel();
			}
	    	return canCreate;
		} else {
			return true;
		}
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Transient
	public boolean isServiceAccount() {
		// An account with no name is never a service account.
		if(this.name == null) return false;
		return this.name.startsWith(SERVICE_ACCOUNT_NAME_PREFIX);
	}

	public Boolean getAdministrator() {
		return admin;
	}

	@Transient
	public boolean isAdmin() {
		// Null counts as not an administrator.
		return (getAdministrator() != null && getAdministrator());
	}

	public void setAdministrator(Boolean admin) {
		this.admin = admin;
	}

	public Long getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Long lastLogin) {
		this.lastLogin = lastLogin;
	}

	public String getMotdHash() {
		return motdHash;
	}

	public void setMotdHash(String motdHash) {
		this.motdHash = motdHash;
	}

	@Transient
	public String getHandle() {
		// An alias, even an empty one, wins over the email-derived handle.
		if(alias != null) return alias;
		return toHandle(this.email);
	}

	public static String toHandle(String email) {
		if(email == null) return null;
		return email.substring(0, Math.min(3, email.length())) + email.replaceAll(".*?@", "...@").replaceAll("(\\.com|\\.org|\\.net)", "");
	}

	public String getStripeID() {
		return stripeID;
	}

	public void setStripeID(String stripeID) {
		this.stripeID = stripeID;
	}

	public Boolean getSubscriptionRenew() {
		return subscriptionRenew;
	}

	public void setSubscriptionRenew(Boolean subscriptionRenew) {
		this.subscriptionRenew = subscriptionRenew;
	}

	public Long getSubscriptionExpires() {
		return subscriptionExpires;
	}

	public void setSubscriptionExpires(Long subscriptionExpires) {
		this.subscriptionExpires = subscriptionExpires;
	}

	public String getSubscriptionType() {
		return subscriptionType;
	}

	public void setSubscriptionType(String subscriptionType) {
		this.subscriptionType = subscriptionType;
	}

	@Transient
	public String getSubscriptionName() {
		return SubscriptionInfo.getSubscriptionDisplayName(getSubscriptionType());
	}

	public String getSubscriptionStatus() {
		return subscriptionStatus;
	}

	public void setSubscriptionStatus(String subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}

	@Transient
	public boolean isPersonalSubscriptionValid() {
		// Valid only when the status is "active" or "trialing" and the expiry time, in epoch
		// milliseconds, is still in the future; a null expiry fails.
		if("active".equals(this.subscriptionStatus) || "trialing".equals(this.subscriptionStatus)) {
			if(this.subscriptionExpires != null && this.subscriptionExpires > System.currentTimeMillis()) {
				return true;
			}
		}
		return false;
	}

	@Transient
	public boolean isSubscriptionValid() {
		// Otherwise a valid subscription on any group's reference account, or on its root group's
		// reference account when there is a root, makes this account valid; that check calls this
		// method again on the other account.
		if(isPersonalSubscriptionValid()) return true;
		for(UserAccountGroupRel rel : getGroupRels()) {
			if(rel.getGroup().getRoot() == null) {
				if(rel.getGroup().getReferenceAccount().isSubscriptionValid()) return true;
			} else {
				if(rel.getGroup().getRoot().getReferenceAccount().isSubscriptionValid()) return true;
			}
		}
		return false;
	}

	public String getFeatureGroupId() {
		return featureGroupId;
	}

	@Transient
	public String getComputedFeatureGroupId() {
		if(RuntimeProperties.isUpstream()) {
			// Upstream, an account without a valid personal subscription is forced to "free",
			// whatever its stored id.
			if(!isPersonalSubscriptionValid()) return "free";
		}
		// An explicitly stored feature group id takes precedence over the one derived from the
		// subscription type.
		return this.featureGroupId == null ? SubscriptionInfo.getFeatureGroupIdFromSubscription(this.subscriptionType) : this.featureGroupId;
	}

	public void setFeatureGroupId(String featureGroupId) {
		this.featureGroupId = featureGroupId;
	}

	@Transient
	public String getComputedTeamFeatureGroupId() {
		String teamFeatureGroupId = getComputedFeatureGroupId();
		if(getGroupRels() != null) {
			for(UserAccountGroupRel rel : getGroupRels()) {
				// Starts from the personal value and folds in each group's feature group id with
				// FeatureGroup.max, one relation at a time in list order.
				teamFeatureGroupId = FeatureGroup.max(teamFeatureGroupId, rel.getGroup().getFeatureGroupId());
			}
		}
		return teamFeatureGroupId;
	}

	@Transient
	public String getFeatureGroupID(boolean team) {
		return team ? getComputedTeamFeatureGroupId() : getComputedFeatureGroupId();
	}

	/**
	 * Flags come with the account's GeoJSON ("featureFlags").
	 */
	public boolean isFeatureFlagEnabled(String featureFlag) {
		// An account that never received flags reports every flag as disabled.
		return featureFlags != null && featureFlags.contains(featureFlag);
	}

	@Transient
	public FeatureGroup features(boolean team) {
		return FeatureGroup.get(team ? getComputedTeamFeatureGroupId() : getComputedFeatureGroupId());
	}

	/**
	 * The entity's key is name; this id is stored in the apiKey column and is what authGroup
	 * compares against collection ids.
	 */
	@Column(name="apiKey")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public String getAuthId() {
		return authId;
	}

	public void setAuthId(String authId) {
		this.authId = authId;
	}

	public Long getUpdated() {
		return updated;
	}

	public void setUpdated(Long updated) {
		this.updated = updated;
	}

	public Long getLastSync() {
		return lastSync;
	}
	
	public void setLastSync(Long lastSync) {
		this.lastSync = lastSync;
	}

	public Long getPrivacyOptOutTime() {
		return privacyOptOutTime;
	}

	public void setPrivacyOptOutTime(Long privacyOptOutTime) {
		this.privacyOptOutTime = privacyOptOutTime;
	}

	public Long getLastSeenAnnouncementTime() {
		return lastSeenAnnouncementTime;
	}

	public void setLastSeenAnnouncementTime(Long lastSeenAnnouncementTime) {
		this.lastSeenAnnouncementTime = lastSeenAnnouncementTime;
	}

	public Boolean getFromSar() {
		// Null is replaced by false in the field, like isGuest.
		if(fromSar == null) fromSar = false;
		return fromSar;
	}

	public void setFromSar(Boolean fromSar) {
		this.fromSar = fromSar;
	}

	@OneToMany(mappedBy="account")
	public List<UserCredential> getCredentials() {
		if(credentials == null) credentials = new ArrayList<UserCredential>();
		return credentials;
	}

	public void setCredentials(List<UserCredential> credentials) {
		this.credentials = credentials;
	}

	@OneToMany(mappedBy="account")
	public List<UserTrack> getTracks() {
		if(tracks == null) tracks = new ArrayList<UserTrack>();
		return tracks;
	}

	public void setTracks(List<UserTrack> tracks) {
		this.tracks = tracks;
	}

	@OneToMany(mappedBy="account")
	public List<UserGeoImage> getGeoImages() {
		if(geoImages == null) geoImages = new ArrayList<UserGeoImage>();
		return geoImages;
	}

	public void setGeoImages(List<UserGeoImage> geoImages) {
		this.geoImages = geoImages;
	}

	@OneToMany(mappedBy="account")
	public List<UserAlias> getLogins() {
		if(logins == null) logins = new ArrayList<UserAlias>();
		return logins;
	}

	public void setLogins(List<UserAlias> logins) {
		this.logins = logins;
	}

	public String getMigrationCode() {
		return migrationCode;
	}

	public void setMigrationCode(String migrationCode) {
		this.migrationCode = migrationCode;
	}

	@OneToMany(mappedBy="account")
	public List<TrackableDevice> getTrackableDevices() {
		if(trackableDevices == null) trackableDevices = new ArrayList<TrackableDevice>();
		return trackableDevices;
	}

	public void setTrackableDevices(List<TrackableDevice> trackableDevices) {
		this.trackableDevices = trackableDevices;
	}

	@OneToMany(mappedBy="account")
	public List<TrackableFeed> getTrackableFeeds() {
		if(trackableFeeds == null) trackableFeeds = new ArrayList<TrackableFeed>();
		return trackableFeeds;
	}

	public void setTrackableFeeds(List<TrackableFeed> trackableFeeds) {
		this.trackableFeeds = trackableFeeds;
	}

	@OneToMany(mappedBy="account")
	public List<TrackableAccessUrl> getTrackableUrls() {
		if(trackableUrls == null) trackableUrls = new ArrayList<TrackableAccessUrl>();
		return trackableUrls;
	}

	public void setTrackableUrls(List<TrackableAccessUrl> trackableUrls) {
		this.trackableUrls = trackableUrls;
	}

	@OneToMany(mappedBy="account")
	public List<UserAccountGroupRel> getGroupRels() {
		if(groupRels == null) groupRels = new ArrayList<>();
		return groupRels;
	}

	public void setGroupRels(List<UserAccountGroupRel> groupRels) {
		this.groupRels = groupRels;
	}

	public void setFolders(List<UserFolder> folders) {
		this.folders = folders;
	}

	@OneToMany(mappedBy="account")
	public List<UserFolder> getFolders() {
		if(this.folders == null) this.folders = new ArrayList<UserFolder>();
		return this.folders;
	}

	/**
	 * Adds only to this side; the relation's own account reference is left as it is.
	 */
	public void addGroupRel(UserAccountGroupRel rel) {
		if(groupRels == null) groupRels = new ArrayList<>();
		groupRels.add(rel);
	}

	@Transient
	public List<UserAccount> getGroupsSorted(Predicate<UserAccountGroupRel> activeGroupFilter) {
		List<UserAccount> groups = new ArrayList<UserAccount>();
		for(UserAccountGroupRel rel : getGroupRels()) {
			try {
				// A null filter keeps every relation.
				if(activeGroupFilter != null) {
					if(!activeGroupFilter.test(rel)) continue;
				}
				// Any exception from the filter or while resolving a group's reference account
				// drops that relation and the loop goes on.
				groups.add(rel.getGroup().getReferenceAccount());
			} catch(Exception e) {}
		}
		// Sorted by alias, ignoring case.
		Collections.sort(groups, new AccountAliasComparator());
		return groups;
	}

	@OneToMany(mappedBy="account")
	public List<UserAccountMapRel> getMapRels() {
		if(mapRels == null) mapRels = new ArrayList<UserAccountMapRel>();
		return mapRels;
	}

	public void setMapRels(List<UserAccountMapRel> mapRels) {
		this.mapRels = mapRels;
	}

	@OneToMany(fetch= FetchType.LAZY, mappedBy="account")
	@OrderBy("createdAt")
	public List<UserNote> getNotes() {
		if(notes == null) notes = new ArrayList<>();
		return notes;
	}

	public void setNotes(List<UserNote> notes) {
		this.notes = notes;
	}

	@OneToMany(fetch= FetchType.LAZY, mappedBy="account")
	@OrderBy("first")
	public List<UserEvent> getEvents() {
		if(events == null) events = new ArrayList<UserEvent>();
		return events;
	}

	public void setEvents(List<UserEvent> events) {
		this.events = events;
	}

	public Integer authGroup(String collectionId) {
		// Checks run in a fixed order and the first match wins: own id, then group relations in
		// list order, then the admin fallback.
		if(collectionId == null) return Permission.NONE.getLevel();
		// A collection id equal to this account's own id gets level 40, the same threshold auth
		// uses for service-account groups.
		if(getId().equals(collectionId)) return 40;
		for(UserAccountGroupRel ug : getGroupRels()){
			// Returns the relation type as the level, so a group member gets exactly the level
			// stored on its relation.
			if(ug.getGroup().getReferenceAccount().getId().equals(collectionId)) return ug.getType();
		}
		// Administrators get read access to collections they have no relation to.
		if(isAdmin()) return Permission.READ.getLevel();
		return Permission.NONE.getLevel();
	}

	public Integer auth(UserAccount account) {
		if(account == null) {
			// A null account is treated like a null collection id, giving the NONE level.
			return authGroup(null);
		}
		if(account.isServiceAccount()) {
			// A service account that has this account's id gets read access, matched ignoring
			// case.
			if(StringUtils.equalsIgnoreCase(getId(), account.getId())) return Permission.READ.getLevel();
			for(UserAccountGroupRel ug : getGroupRels()) {
				// Example: for a group with reference account id "g1", a service account named
				// "svc:g1_x" matches, and it counts only if this account's relation to that group
				// has type 40 or more.
				if(account.getName().startsWith(SERVICE_ACCOUNT_NAME_PREFIX + ug.getReferenceAccountId() + "_")) {
					if(ug.getType() >= 40) {
						// A service account acting for a group gets only read access to another
						// service account; a normal member account passes on its relation type.
						return this.isServiceAccount() ? Permission.READ.getLevel() : ug.getType();
					}
				}
			}
			return isAdmin() ? Permission.READ.getLevel() : Permission.NONE.getLevel();
		}
		// A normal account is checked as a collection by its id, so the result is its relation
		// level from authGroup.
		return authGroup(account.getId());
	}

	public static String getProviderForName(String name) {
		if(name == null) return "";
		if(name.indexOf(YAHOO_LEGACY_NAME_PREFIX) == 0) return "yahoo";
		if(name.indexOf(GOOGLE_LEGACY_NAME_PREFIX) == 0) return "google";
		// A name with no colon is returned whole, e.g. "plainname" gives "plainname".
		return name.split(":")[0];
	}

	@Transient
	public String getProvider() {
		return getProviderForName(this.name);
	}

	@Transient
	public boolean isLoginBroken() {
		// True only when all three hold: the account has fromSar set, it has no login on or after
		// SITE_MERGE_TIMESTAMP, and its provider matches the MICROSOFT_NAME_PREFIX or
		// FACEBOOK_NAME_PREFIX name without the colon, ignoring case.
		return (this.getFromSar() && (this.getLastLogin() == null || this.getLastLogin() < SITE_MERGE_TIMESTAMP) && ((this.getProvider().equalsIgnoreCase("msft") || this.getProvider().equalsIgnoreCase("facebook"))));
	}

	@Transient
	public String getFullName() {
		String firstName = getFirstName();
		String lastName = getLastName();
		String fullName = null;
		// Example: first "Ann", last "Lee" gives "Ann Lee"; only last "Lee" gives "Lee"; neither
		// gives null.
		if(firstName != null) {
			fullName = firstName;
			if(lastName != null) fullName += " " + lastName;
		} else if(lastName != null) {
			fullName = lastName;
		}
		return fullName;
	}

	private static class AccountAliasComparator implements Comparator<UserAccount> {
		@Override
		public int compare(UserAccount o1, UserAccount o2) {
			// Compares aliases with the case-insensitive ordering of String, so "bob" and "Bob"
			// sort as equal.
			return String.CASE_INSENSITIVE_ORDER.compare(o1.getAlias(), o2.getAlias());
		}
	}

}
