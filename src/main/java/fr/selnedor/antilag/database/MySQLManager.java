package fr.selnedor.antilag.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import fr.selnedor.antilag.AntiLagPlugin;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * MySQLManager — Pool de connexions MySQL/MariaDB (HikariCP) pour les profils joueurs et les sanctions.
 */
public class MySQLManager {

    private final AntiLagPlugin plugin;
    private HikariDataSource dataSource;
    private String prefix = "antilag_";

    public MySQLManager(AntiLagPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Ouvre le pool et crée les tables manquantes, si mysql.enabled. Un échec est journalisé et le
     * plugin continue sans base.
     */
    public void connect() {
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("mysql.enabled", false)) return;
        prefix = cfg.getString("mysql.table-prefix", "antilag_");

        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("AntiLag-MySQL");
        hikari.setDriverClassName("org.mariadb.jdbc.Driver");
        hikari.setJdbcUrl("jdbc:mariadb://" + cfg.getString("mysql.host", "localhost") + ":" + cfg.getInt("mysql.port", 3306)
                + "/" + cfg.getString("mysql.database", "antilag"));
        hikari.setUsername(cfg.getString("mysql.username", "root"));
        hikari.setPassword(cfg.getString("mysql.password", ""));

        try {
            dataSource = new HikariDataSource(hikari);
            // uuid est la clé primaire, pour que l'ON DUPLICATE KEY UPDATE de saveToSQL mette la ligne à jour.
            try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "players (uuid VARCHAR(36) PRIMARY KEY, "
                        + "name VARCHAR(32), last_ip VARCHAR(45), last_seen BIGINT, inventory TEXT, violations TEXT, chat_logs TEXT, first_join BIGINT, playtime BIGINT)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "sanctions (id INT AUTO_INCREMENT PRIMARY KEY, "
                        + "player_uuid VARCHAR(36), type VARCHAR(32), reason TEXT, staff_name VARCHAR(32), timestamp BIGINT)");
            }
            plugin.getLogger().info("Connexion MySQL établie.");
        } catch (Exception e) {
            plugin.getLogger().warning("Connexion MySQL impossible : " + e.getMessage());
            close();
        }
    }

    /**
     * Fermer la connexion la rend au pool.
     */
    public Connection getConnection() throws SQLException {
        if (dataSource == null) throw new SQLException("MySQL non connecté");
        return dataSource.getConnection();
    }

    public String getPrefix() {
        return prefix;
    }

    public void close() {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }
}
