package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.Persistable;
import com.sun.vda.service.persistence.PersistentGlobalProperty;

/**
 * Class for external interaction with the PersistentGlobalProperty
 * class.
 */
public class GlobalProperty implements Persistable {

    /**
     * Persistent object
     */
    private PersistentGlobalProperty mProperty;

    /**
     * Constructor for creating/updating existing key/value pairs.
     * If the key does not exist, then it is created.
     *
     * @param key the key.
     */
    public GlobalProperty(String key) {

        // look up the persistent object
        if (key != null) mProperty =
            PersistentGlobalProperty.getPropertyByKey(key);

        // if the entry does not exist, create it
        if (mProperty == null) {
            // This is reached both when the key is null and when no stored property has the key.
            // The new object is not stored until commit.
            mProperty = new PersistentGlobalProperty();
            // The key is set even when it is null.
            setKey(key);
        }

    } // constructor

    /**
     * Constructs a global property from a persistent object.
     *
     * @param persistent the persistent object for the global property
     */
    private GlobalProperty(PersistentGlobalProperty persistent) {
        super();
        // Only getPropertyByKey uses this constructor. A missing key therefore yields null there,
        // whereas the public constructor would create a fresh property.
        mProperty = persistent;
    } // constructor

    /**
     * Gets the key.
     *
     * @return key the key
     */
    public String getKey() {
        return mProperty.getKey();
    } // getKey

    /**
     * Sets the key.
     *
     * @param key the key
     */
    public void setKey(String key) {
        mProperty.setKey(key);
    } // setKey

    /**
     * Gets the value.
     *
     * @return value the value
     */
    public String getValue() {
        return mProperty.getValue();
    } // getValue

    /**
     * Sets the value.
     *
     * @param value the value
     */
    public void setValue(String value) {
        mProperty.setValue(value);
    } // setValue

    /**
     * Gets the object's ID.
     *
     * @return id the object's persistent id
     */
    public String getId() {
        return mProperty.getId();
    } // getId

    /**
     * Calls commit on the persistent object
     *
     * @param <T> Class type of the object that is returned.
     * @return a reference to this object
     * @throws ServiceException upon failure
     */
    public <T> T commit() throws ServiceException {

        // commit's result is cast back and kept, so later calls work on the committed instance.
        mProperty = (PersistentGlobalProperty) mProperty.commit();

        return (T) this;
    } // commit

    /**
     * Calls destroy on the persistent object
     */
    public void destroy() throws ServiceException {
        mProperty.destroy();
    } // destroy

    /**
     * Calls update on the persistent object
     *
     * @return a reference to this 
     */
    public <T> T update() {

        mProperty = (PersistentGlobalProperty) mProperty.update();

        return (T) this;
    } // update

    /**
     * Calls retryDestroy on the persistent object.
     *
     * @param cause the cause of failure (retry)
     */
    public void retryDestroy(String cause) throws ServiceException {
        mProperty.retryDestroy(cause);
    } // retryDestroy

    /**
     * Gets a property by key
     *
     * @param key the key
     *
     * @return the property by the supplied key, or null if none exists
     */
    static public GlobalProperty getPropertyByKey(String key) {

        PersistentGlobalProperty property =
            PersistentGlobalProperty.getPropertyByKey(key); 

        // Absent keys give null here. Nothing is created, unlike new GlobalProperty(key).
        if (property == null) return null;

        return new GlobalProperty(property);
    } // getPropertyByKey

} // GlobalProperty
