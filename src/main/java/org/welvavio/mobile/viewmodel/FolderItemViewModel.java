/*
 * An immutable, Parcelable entry of an account's folder tree. writeToParcel writes seven strings
 * in field order, with enums written as their names. The Parcel constructor reads them back in
 * that same order, so both places must change together. The copy constructors make changed copies
 * rather than editing the fields, which are all final.
 */
package org.welvavio.mobile.viewmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.FolderItem;

/**
 * An entry of an account's folder tree as the screens pass it around (in intents, as the
 * "folder_item" extra). The reference id is the map a bookmark points to.
 */
public class FolderItemViewModel implements Parcelable {
    private final FolderItem.Type type;
    private final String title;
    private final String id;
    private final String accountId;
    private final String folderId;
    private final String referenceId;
    private final AccountObject.State syncState;

    /**
     * Folder, reference and sync state are left null.
     */
    public FolderItemViewModel(FolderItem.Type type, String title, String id, String accountId) {
        this(type, title, id, accountId, null, null, null);
    }

    /** The same item under a new id (after its first sync). */
    public FolderItemViewModel(String newId, FolderItemViewModel item) {
        this(item.type, item.title, newId, item.accountId, item.folderId, item.referenceId, item.syncState);
    }

    /** The same item, moved to another account. */
    public FolderItemViewModel(FolderItemViewModel item, String accountId) {
        this(item.type, item.title, item.id, accountId, item.folderId, item.referenceId, item.syncState);
    }

    FolderItemViewModel(FolderItem.Type type, String title, String id, String accountId, String folderId, String referenceId, AccountObject.State syncState) {
        this.type = type;
        this.title = title;
        this.id = id;
        this.accountId = accountId;
        this.folderId = folderId;
        this.referenceId = referenceId;
        this.syncState = syncState;
    }

    /**
     * Java evaluates arguments left to right, so the reads follow the order writeToParcel used.
     */
    protected FolderItemViewModel(Parcel in) {
        this(readEnum(FolderItem.Type.class, in.readString()), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                readEnum(AccountObject.State.class, in.readString()));
    }

    private static <E extends Enum<E>> E readEnum(Class<E> type, String name) {
        // A null name gives null; a name not in the enum throws IllegalArgumentException.
        return name == null ? null : Enum.valueOf(type, name);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Enums are written as names so that null can be stored; readEnum reverses this.
        out.writeString(type == null ? null : type.name());
        out.writeString(title);
        out.writeString(id);
        out.writeString(accountId);
        out.writeString(folderId);
        out.writeString(referenceId);
        out.writeString(syncState == null ? null : syncState.name());
    }

    @Override
    public int describeContents() {
        // The parcel holds only strings and no file descriptors.
        return 0;
    }

    /**
     * Android finds this static field to rebuild the object. It always builds the base class, so a
     * DetailedFolderItemViewModel comes back as a plain FolderItemViewModel.
     */
    public static final Creator<FolderItemViewModel> CREATOR = new Creator<FolderItemViewModel>() {
        @Override
        public FolderItemViewModel createFromParcel(Parcel in) {
            return new FolderItemViewModel(in);
        }

        @Override
        public FolderItemViewModel[] newArray(int size) {
            // Array slots start null; Parcel fills them.
            return new FolderItemViewModel[size];
        }
    };

    public FolderItem.Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public AccountObject.State getSyncState() {
        return syncState;
    }
}
