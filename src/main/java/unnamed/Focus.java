package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Persistence link: keeps the game record and the settings record, each in its own RMS record
 * store, written and read through the hooks that GameScreen implements.
 */
public abstract class Focus extends MidletScreen {

	/**
	 * Records are found by these store names alone; a renamed store starts empty and the old
	 * record is no longer read.
	 */
	private static final String GAME_STORE = "jq2009_game";
	private static final String SETTINGS_STORE = "jq2009_settings";

	public abstract boolean saveState(DataOutputStream o) throws IOException;

	public abstract void loadState(DataInputStream i) throws IOException;

	public abstract boolean writeSettings(DataOutputStream o) throws IOException;

	public abstract void readSettings(DataInputStream i) throws IOException;

	/**
	 * Saves progress, names and high scores; false when the record could not be written. The
	 * argument is unused (callers pass -1).
	 */
	public boolean saveGame(int rec) {
		return save(GAME_STORE, true);
	}

	/**
	 * Saves sound, language and hints; false when the record could not be written.
	 */
	public boolean saveSettings(int rec) {
		return save(SETTINGS_STORE, false);
	}

	/**
	 * Reads the game record back; a missing store keeps the defaults.
	 */
	public void loadGame() {
		load(GAME_STORE, true);
	}

	/**
	 * Reads the settings record back; a missing store keeps the defaults.
	 */
	public void loadSettings() {
		load(SETTINGS_STORE, false);
	}

	private boolean save(String store, boolean game) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(bytes);
			// A hook returning false stops before the store is opened, so the old record stays as
			// it was.
			if (!(game ? saveState(o) : writeSettings(o))) {
				return false;
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				// Each store keeps a single record. The first save adds it, and in a store that
				// never held one it gets id 1. Later saves overwrite id 1.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} finally {
				// Closed even when the write throws, so every open is matched by a close.
				rs.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads one record through its hook.
	 */
	private void load(String store, boolean game) {
		try {
			// false: a missing store throws instead of being created empty, and the catch keeps
			// the defaults.
			RecordStore rs = RecordStore.openRecordStore(store, false);
			try {
				// A hook that fails partway keeps the fields it already read; the error is
				// swallowed.
				DataInputStream i = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				if (game) {
					loadState(i);
				} else {
					readSettings(i);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
