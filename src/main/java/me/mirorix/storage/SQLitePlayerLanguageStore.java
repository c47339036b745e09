/*
 * Keeps one row per player in a player_languages table keyed by uuid, and creates the table on
 * first open. When the connection cannot be opened it stays null, every method does nothing, and
 * loadAll returns an empty map.
 */
package me.mirorix.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import me.mirorix.config.ConfigManager;

/**
 * Player languages in a SQLite database at storage.sqlite-file. One connection is shared, so each
 * method holds the store's lock.
 */
public class SQLitePlayerLanguageStore implements PlayerLanguageStore {
    private final Logger log;
    /**
     * Not final because it is null after a failed open or after close, and each method tests for
     * that first.
     */
    private Connection conn;

    public SQLitePlayerLanguageStore(ConfigManager cfg, Logger log) {
        this.log = log;
        try {
            conn = DriverManager.getConnection("jdbc:sqlite:" + cfg.getSqliteFile());
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS player_languages (uuid TEXT PRIMARY KEY, code TEXT NOT NULL)");
            }
        } catch (SQLException e) {
            // Without the database, choices are kept in memory until the server stops.
            log.severe("Could not open SQLite storage " + cfg.getSqliteFile() + ": " + e.getMessage());
            conn = null;
        }
    }

    @Override
    public synchronized Map<UUID, String> loadAll() {
        Map<UUID, String> codes = new HashMap<>();
        if (conn == null) return codes;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT uuid, code FROM player_languages")) {
            while (rs.next()) {
                // The uuid column holds the text form that save writes, parsed back into the map
                // key.
                codes.put(UUID.fromString(rs.getString("uuid")), rs.getString("code"));
            }
        } catch (SQLException e) {
            log.warning("Could not load player languages: " + e.getMessage());
        }
        return codes;
    }

    @Override
    public synchronized void save(Map<UUID, String> codes) {
        if (conn == null) return;
        try {
            // One transaction, so an import of many players is written at once.
            conn.setAutoCommit(false);
            // INSERT OR REPLACE on the uuid primary key overwrites a player's earlier code, so
            // each player keeps one row.
            try (PreparedStatement ps = conn.prepareStatement("INSERT OR REPLACE INTO player_languages (uuid, code) VALUES (?, ?)")) {
                for (Map.Entry<UUID, String> e : codes.entrySet()) {
                    ps.setString(1, e.getKey().toString());
                    ps.setString(2, e.getValue());
                    ps.addBatch();
                }
                ps.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                // Rolled back so that a half-written batch leaves no rows, then rethrown for the
                // outer catch to log.
                conn.rollback();
                throw e;
            } finally {
                // Restored after both success and failure, because later calls reuse the shared
                // connection.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            log.warning("Could not save player languages: " + e.getMessage());
        }
    }

    @Override
    public synchronized void close() {
        if (conn == null) return;
        try {
            conn.close();
        } catch (SQLException e) {
            log.warning("Could not close SQLite storage: " + e.getMessage());
        }
        // Cleared so that later calls and a second close do nothing.
        conn = null;
    }
}
