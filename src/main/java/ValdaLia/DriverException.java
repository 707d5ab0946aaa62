package ValdaLia;

import java.sql.SQLException;

/**
 * A failure of the JDBC driver, carrying only a message.
 */
public class DriverException extends SQLException {

    public DriverException(String message) {
        super(message);
    }
}
