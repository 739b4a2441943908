/*
 * Stand-in for the Oracle JDBC driver class oracle.jdbc.driver.OracleDriver (not served): accepts
 * jdbc:oracle:thin:@host:port:sid and hands the connection on to the H2 server at the same host
 * and port, database sid (jdbc:h2:tcp://host:port/sid).
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

	private static final String PREFIX = "jdbc:oracle:thin:@";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String[] parts = url.substring(PREFIX.length()).split(":");
		// Only host:port:sid gets through here; the service-name form @//host:port/service splits
		// into two parts and is refused, though Oracle's driver accepts it.
		if (parts.length != 3) {
			throw new SQLException("Expected " + PREFIX + "host:port:sid, got " + url);
		}
		return org.h2.Driver.load().connect("jdbc:h2:tcp://" + parts[0] + ":" + parts[1] + "/" + parts[2], info);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
