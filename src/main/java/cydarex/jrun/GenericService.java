package cydarex.jrun;

import java.util.Properties;

/**
 * The base of a service. Whatever starts the service hands it its init
 * parameters and the {@link NameSpace namespace} of services through
 * {@link #init(Properties, NameSpace)}.
 */
public abstract class GenericService {

    /**
     * Null until init(Properties, NameSpace) runs. Calling getInitParameter or registerService
     * before then throws NullPointerException.
     */
    private Properties initParameters;
    private NameSpace services;
    private Logger logger = new Logger();

    /**
     * Keeps the init parameters and the namespace of services, then
     * initializes the service.
     * @param initParameters the service's init parameters
     * @param services the namespace in which services are registered
     */
    public void init(Properties initParameters, NameSpace services) throws Exception {
        // Both fields are set before init() so that the subclass's init can read its parameters
        // and register itself.
        this.initParameters = initParameters;
        this.services = services;
        init();
    }

    /**
     * Initializes the service once its parameters are known.
     */
    public abstract void init() throws Exception;

    /**
     * Returns the init parameter named <b>name</b>, or null.
     * @param name the parameter name
     */
    public String getInitParameter(String name) {
        return initParameters.getProperty(name);
    }

    /**
     * Returns the logger of this service.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Binds <b>service</b> in the namespace of services under the class
     * name of this service.
     * @param service the object to register
     */
    public void registerService(Object service) {
        // Uses the runtime class, so each subclass is bound under its own name.
        services.bindName(getClass().getName(), service);
    }
}
