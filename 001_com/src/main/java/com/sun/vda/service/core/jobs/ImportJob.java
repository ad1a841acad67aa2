/*
 * Imports an existing desktop into a pool as a job that can be saved and cancelled. Every setting
 * is kept as a job property through setProperty, so a job rebuilt from a PersistentJob reads the
 * same values as one built from the UI. runJob checks that at least one storage is enabled and
 * turns the properties into a Hashtable for the pool's desktop provider. It commits the returned
 * desktop through PersistenceManager.retry with the inner AddDesktopToPool logic, then converts
 * the desktop to a template if asked. Exceptions are caught and recorded as job status and
 * progress detail rather than passed on.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.MultiHostDesktopProviderBaseImpl;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.storage.Storage;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

public class ImportJob extends CreateDesktopJobBaseImpl {
  private final Logger mLogger = Logger.getLogger(this.getClass().getName());
  
  /*
   * keys into the properties field
   */
  private static final String IMPORT_TYPE = "ImportType";
  private static final String IMPORT_HOST = "importHost";
  private static final String IMPORT_PATH = "importPath";
  private static final String XML_FILE    = "xmlFile";
  private static final String VDI_FILE    = "vdiFile";
  private static final String TEMPORARY   = "temporary";
  public  static final String AS_TEMPLATE = "asTemplate";
  private static final String EXTERNAL_ID = "ExternalId";
  private static final String HOST_ID     = "HostId";
  
  /**
   * The type is stored by name. LOCAL reads the host, path, XML and VDI properties, and any other
   * value reads the external id and host id.
   */
  public enum ImportType {LOCAL, REMOTE};
  
  /**
   * Used when using the user interface to create and run the job
   * @param pool Pool
   * @param importHostName String
   * @param importPath String
   * @param xmlFile String
   * @param vdiFile String
   * @param temporary boolean
   * @param asTemplate boolean
   * @param importType ImportType
   * @throws ServiceException
   */
  public ImportJob(Pool pool, 
		   String importHostName, String importPath, 
		   String xmlFile, String vdiFile,
		   boolean temporary, boolean asTemplate,
                   ImportType importType) 
    throws ServiceException {
    super(PersistentJob.JobType.IMPORT, "UI", pool);
    this.setImportType(importType);
    this.setImportHost(importHostName);
    this.setImportPath(importPath);
    this.setVdiFile(vdiFile);
    this.setXmlFile(xmlFile);
    this.setTemporary(temporary);
    this.setAsTemplate(asTemplate);
  }
  
  /**
   * Used when importing a desktop identified by its external id and host
   * @param pool Pool
   * @param externalId String
   * @param hostId String
   * @param asTemplate boolean
   * @param importType ImportType
   * @param temporary boolean
   * @throws ServiceException
   */
  public ImportJob(Pool pool,
                   String externalId, String hostId,
                   boolean asTemplate, 
                   ImportType importType, boolean temporary) 
    throws ServiceException {
    // Only the external id and host id are stored here; these are the values read by the non-LOCAL
    // branch of getImportProperties.
    super(PersistentJob.JobType.IMPORT, "UI", pool);
    this.setImportType(importType);
    this.setProperty(EXTERNAL_ID, externalId);
    this.setProperty(HOST_ID, hostId);
    this.setAsTemplate(asTemplate);
    this.setTemporary(temporary);
  } 

  /**
   * Used to create the job made persistent before execution
   * @param job PersistentJob
   * @throws ServiceException
   */
  public ImportJob(PersistentJob job) 
    throws ServiceException {
    // Nothing is set here; the getters read whatever the persisted properties already hold.
    super(job);
  }

  public void runJob() 
     throws ServiceException {
    
    try {
      mLogger.fine("Starting import job");
      
      // stop if no storage is enabled
      if(allStorageDisabled()) {
        throw new ServiceException("desktop_import_no_storage");
      }
      
      Pool pool = this.getPool();
      Hashtable props = this.getImportProperties();
      
      Desktop desktop = pool.getDesktopProvider().importDesktop(pool, 
                                                                props);

      // ensure that this desktop is part of the desktop store
      AddDesktopToPool desktopCreated = new AddDesktopToPool(desktop);
      // AddDesktopToPool supplies both the commit (doAction) and the pool reload (refresh) that
      // the retry helper is given.
      PersistenceManager.retry(desktopCreated, 
                               "Could not add imported desktop to pool.");
      
      // if this is a template set it as such
      if(this.getAsTemplate())
	desktop.convertToTemplate(true);
      
      this.setStatus(Job.Status.COMPLETED);
    } 
    catch(ServiceException e) {
      // The message code "_interrupt_" marks a cancellation and maps to CANCELLED; this matches
      // supportsCancel returning true. Any other code is a failure.
      if(e.getMessageCode().equals("_interrupt_"))
	this.setStatus(Job.Status.CANCELLED);
      else {
	this.setStatus(Job.Status.FAILED);
	this.addProgressDetail("Error importing: " + e.getMessage());
	mLogger.throwing("ImportJob", "runJob", e);
      }
    }
    catch(Exception e) {
      this.setStatus(Job.Status.FAILED);
      this.addProgressDetail("Error importing: " + e.getClass() + 
			     ": " + e.getMessage());
      mLogger.throwing("ImportJob", "runJob", e);
    }
  }

  /**
   * Renames the job's stored properties to the keys the provider's importDesktop reads. Hashtable
   * rejects null values, so the XML file, VDI file and temporary flag for LOCAL, and the external
   * id, host id and temporary flag otherwise, must be present. Host and path are null-checked and
   * left out when absent.
   */
  private Hashtable<String, Object> getImportProperties() {
    Hashtable<String, Object> props = new Hashtable();
    if(this.getImportType() == ImportType.LOCAL) {
      if(this.getImportHost() != null) 
	props.put("importDesktopHost", this.getImportHost());
      if(this.getImportPath() != null)
	props.put("importDesktopPath", this.getImportPath());
      
      
      props.put("xmlConfigurationPath",
		this.getXmlFile());
      props.put("vdiImagePath",
		this.getVdiFile());
      props.put("temporaryImage",
		this.getTemporary());
    }
    else {
      props.put("externalId",
                this.getExternalId());
      props.put("desktopHostId",
                this.getHostId());
      props.put("temporaryImage",
                this.getTemporary());
    }
    
    return props;
  }
  
  /**
   * Returns true when the provider has no storages at all, or when none of them is enabled. For
   * example, with three storages where only the third is enabled, the loop stops at the third and
   * returns false. The cast requires a MultiHostDesktopProviderBaseImpl; any other provider throws
   * ClassCastException, which runJob records as FAILED.
   */
  private boolean allStorageDisabled()
     throws ServiceException {
    boolean disabled = true;
    
    MultiHostDesktopProviderBaseImpl desktopProvider = 
            (MultiHostDesktopProviderBaseImpl)this.getPool().getDesktopProvider();
    Iterator iterStorage = desktopProvider.getAllStorages();
    while(iterStorage.hasNext()) {
      Storage storage = (Storage)iterStorage.next();
      if(storage.isEnabled()){
        disabled = false;
        break;
      }
    }
    
    return disabled;
  }
  
  public boolean supportsCancel() {
    return true;
  }
  
  private void setImportType(ImportType importType) {
    this.setProperty(IMPORT_TYPE, importType.toString());
  }
  
  private ImportType getImportType() {
    // valueOf throws IllegalArgumentException if the stored string is not an ImportType name.
    return ImportType.valueOf((String)this.getProperty(IMPORT_TYPE));
  }
  
  private String getExternalId() {
    return (String)this.getProperty(EXTERNAL_ID);
  }
  
  private String getHostId() {
    return (String)this.getProperty(HOST_ID);  
  }

  /**
   * <p>setImportHost</p>
   *
   * @param importHost a {@link java.lang.String} object.
   */
  private void setImportHost(String importHost) {
    // A null host leaves the property unset instead of storing null; the LOCAL branch then omits
    // the key.
    if(importHost != null) {
      this.setProperty(IMPORT_HOST, importHost);
    }
  }
  
  private String getImportHost() {
    return (String)this.getProperty(IMPORT_HOST);
  }

  /**
   * <p>setImportPath</p>
   *
   * @param importPath a {@link java.lang.String} object.
   */
  private void setImportPath(String importPath) {
    if(importPath != null) {
      this.setProperty(IMPORT_PATH, importPath);
    }
  }
  
  private String getImportPath() {
    return (String)this.getProperty(IMPORT_PATH);
  }
  
  private void setXmlFile(String xmlFile) {
    this.setProperty(XML_FILE, xmlFile);
  }
  
  private String getXmlFile() {
    return (String)this.getProperty(XML_FILE);
  }

  private void setVdiFile(String vdiFile) {
    this.setProperty(VDI_FILE, vdiFile);
  }
  
  private String getVdiFile() {
    return (String)this.getProperty(VDI_FILE);
  }
  
  private void setTemporary(boolean temporary) {
    // The boolean is autoboxed and read back as a Boolean by getTemporary.
    this.setProperty(TEMPORARY, temporary);
  }
  
  private Boolean getTemporary() {
    return (Boolean)this.getProperty(TEMPORARY);
  }

  /**
   * <p>setAsTemplate</p>
   *
   * @param asTemplate a boolean.
   */
  private void setAsTemplate(boolean asTemplate) {
    this.setProperty(AS_TEMPLATE, asTemplate);
  }
  
  private Boolean getAsTemplate() {
    return (Boolean)this.getProperty(AS_TEMPLATE);
  }
  
  public void cleanup()
	  throws ServiceException {
	  super.cleanup();
	 
  }
  
  /**
   * Inner class so it can read the outer job's template flag and pool between retries.
   */
  class AddDesktopToPool implements PersistenceRetryLogic {
    Desktop mDesktop = null;
    
    public AddDesktopToPool(Desktop desktop) {
      mDesktop = desktop;
    }
    
    public void doAction()
       throws ServiceException {

      // Marking a template as system_use before commit means the state is saved in the same commit
      // as the desktop.
      if(ImportJob.this.getAsTemplate())
	mDesktop.setState(PersistentVM.State.system_use);
      
      mDesktop.commit();
    }

    public void refresh()
       throws ServiceException {
      // Updates the pool and reattaches its current desktop provider to the desktop, so a repeated
      // doAction works against the updated pool.
      ImportJob.this.getPool().update();
      mDesktop.setDesktopProvider(ImportJob.this.getPool().getDesktopProvider());
    }
  }
}
