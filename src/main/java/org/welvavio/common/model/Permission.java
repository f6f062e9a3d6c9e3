package org.welvavio.common.model;

/**
 * Access levels on maps and accounts, each at least the level below it: 10 read, 12 update
 * without deleting, 16 write, 20 manage, 30 and up administer (an account holds 40 on itself).
 */
public enum Permission {
	NONE(0, "No access"),
	READ(10, "Read only"),
	UPDATE(12, "Update but not delete"),
	WRITE(16, "Write"),
	MANAGE(20, "Manage"),
	ADMIN(30, "Admin");

	private final int level;
	private final String text;

	Permission(int level, String text) {
		this.level = level;
		this.text = text;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * The highest permission the level reaches; below 10 is NONE.
	 */
	public static Permission fromLevel(int level) {
		Permission result = NONE;
		for (Permission p : values()) {
			if (level >= p.level) result = p;
		}
		return result;
	}

	/**
	 * The display text of a level, e.g. 16 gives "Write".
	 */
	public static String getAccessText(int level) {
		return fromLevel(level).text;
	}
}
