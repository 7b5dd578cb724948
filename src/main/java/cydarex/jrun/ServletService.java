package cydarex.jrun;

/**
 * A service that describes itself as a servlet does.
 */
public abstract class ServletService extends GenericService {

    /**
     * Returns information about this service.
     */
    public abstract String getServletInfo();
}
