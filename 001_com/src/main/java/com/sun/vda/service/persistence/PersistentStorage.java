package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.SshCertificate;
import com.sun.vda.service.util.Utilities;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.persistence.Version;

/** This class is a representation of the database table {@code t_storage}, which contains the data for all
 *  registered storages. It is related to the PersistentStorage:PersistentStorageTarget right one to many
 *  and the PersistentStorage:PersistentStorageVolume right one to many. The @OrderBy clause at the
 *  mStorageTargets ensures that the targets within the collection are ordered by creation time.
 *
 */
@Entity
@NamedNativeQueries ({
	// The pairs ?2/?3 and ?4/?5 are always set together by getVolumeCount: an id or "%" for the
	// column, and "x" or "%" for the branch that catches a NULL column.
	@NamedNativeQuery (
            name="PersistentStorage.getVolumeCount",
            query="SELECT COUNT(*) FROM t_storage_dataset WHERE type='volume' AND storage_id=?1 "
		  + "AND (target_id like ?2 OR (id LIKE ?3 AND target_id IS NULL)) "
                  + "AND (initiator_id like ?4 OR (id LIKE ?5 AND initiator_id IS NULL))"
 	),

    @NamedNativeQuery (
            name="PersistentStorage.getRegisteredTemplates",
            query="SELECT t0.* "
		+ "FROM (SELECT * FROM t_template WHERE type IN ('template','sysprep')) AS t0, "
                + "                 (SELECT template_id, storage_id "
                + "                  FROM t_storage_dataset "
		+ "                  WHERE storage_id=?1 AND template_id IS NOT NULL) AS t1 "
	        + "WHERE t0.id=t1.template_id",
            resultClass = PersistentTemplateBaseImpl.class
        ),

    @NamedNativeQuery (
            name="PersistentStorage.getRegisteredDesktops",
            query="SELECT t0.* "
                + "FROM (SELECT * FROM t_desktop WHERE is_template=0 AND type IN ('vbox','hv')) AS t0, "
                + "                 (SELECT desktop_id, storage_id "
                + "                  FROM t_storage_dataset "
		+ "                  WHERE storage_id=?1 AND desktop_id IS NOT NULL) AS t1 "
                + "WHERE t0.id=t1.desktop_id",
            resultClass = PersistentLocallyManagedDesktop.class
	),
		      
    @NamedNativeQuery (
   	      name="PersistentStorage.getStorageStatistics",
   	      query="SELECT t1.storage_id AS storage_id, t0.template_id_v31, COUNT(t0.id) AS desktop_count "
              + "FROM (SELECT id, is_template, template_id_v31 FROM t_desktop WHERE is_template=0 AND type IN ('vbox','hv')) t0, "
              + "     (SELECT DISTINCT desktop_id, storage_id FROM t_storage_dataset WHERE type='volume') t1 "
              + "WHERE t0.id=t1.desktop_id "
              + "GROUP BY t1.storage_id, t0.template_id_v31 "
              + "UNION "
              + "SELECT t1.storage_id AS storage_id, t0.id, 0 AS desktops_count "
              + "FROM (SELECT id, rev_template_id FROM t_template WHERE type = 'revision') t0, "
              + "     (SELECT DISTINCT template_id, storage_id FROM t_storage_dataset WHERE type = 'volume') t1 "
              + "WHERE t0.id = t1.template_id "
              + "AND (SELECT COUNT(*) FROM t_desktop "
              + "       WHERE is_template=0 AND template_id_v31=t0.id AND type IN ('vbox','hv')) <= 0"
      ),

    @NamedNativeQuery (
            name="PersistentStorage.getCloneSourceStatistics",
            query="SELECT DISTINCT t0.id, t1.volume_size FROM "
                + "(SELECT id FROM t_template WHERE type = 'revision') AS t0, "
		+ "     (SELECT DISTINCT template_id, volume_size FROM t_storage_dataset WHERE type = 'volume') AS t1 "
                + "WHERE t1.template_id = t0.id"
        ),

    @NamedNativeQuery (
            name="PersistentStorage.getDesktopStatistics",
            query="select count(*) as number_of_desktops, "
                + "(select DISTINCT count(t0.id) "
                + "from t_storage_dataset t0, t_desktop t1 where t0.desktop_id = t1.id "
                + "    AND t0.type='volume' AND t0.desktop_id IS NOT NULL AND t1.pool_client_id IS NULL "
                + "    AND t1.state='available' AND t1.is_template=0 AND t0.storage_id=?) as number_of_available_desktops, "
                + "(select count(DISTINCT t0.desktop_id) "
                + "from t_storage_dataset t0, t_desktop t1 where t0.desktop_id=t1.id "
                + " AND t0.type='volume' AND t1.is_template=0 AND t1.pool_client_id IS NOT NULL "
                + " AND t1.state not in ('system_use', 'defective', 'available') AND t0.storage_id=?) as number_of_assigned_desktops "
                + "from (SELECT DISTINCT desktop_id, storage_id FROM t_storage_dataset) t0, t_desktop t1 where t0.desktop_id=t1.id "
                + "AND t1.is_template=0 AND t0.storage_id=?"
    ),

    @NamedNativeQuery(
            name="PersistentStorage.getAvailableTargets",
            query = "SELECT t1.*, COUNT(t0.target_id) AS target_count "
		+ "FROM (SELECT target_id FROM t_storage_dataset "
		+ "      WHERE type = 'volume' AND target_id IS NOT NULL AND storage_id = ?1) AS t0 "
		+ "RIGHT OUTER JOIN "
		+ "     (SELECT * FROM t_storage_target WHERE storage_id = ?1) AS t1 "
		+ "ON (t0.target_id = t1.id) "
		+ "GROUP BY t1.id "
		+ "HAVING target_count < ?2 "
		+ "ORDER BY target_count DESC",
		resultClass = PersistentStorageTarget.class
    ),

    // In case of a tie this query returns the one with the smallest id.
    @NamedNativeQuery(
            name="PersistentStorage.getAvailableTargetByInitiator",
            query = "SELECT t1.*, COUNT(t0.target_id) AS target_count "
		+ "FROM (SELECT target_id FROM t_storage_dataset "
		+ "      WHERE type = 'volume' AND target_id IS NOT NULL AND storage_id = ?1 AND initiator_id = ?3) AS t0 "
		+ "     RIGHT OUTER JOIN "
		+ "     (SELECT * FROM t_storage_target WHERE storage_id = ?1) AS t1 "
		+ "ON (t0.target_id = t1.id) "
		+ "GROUP BY t1.id "
		+ "HAVING target_count < ?2 "
		+ "ORDER BY t1.creation_time ASC, t1.id ASC LIMIT 1",
		resultClass = PersistentStorageTarget.class
    ),

    @NamedNativeQuery(
            name="PersistentStorage.getAvailableInitiators",
            query = "SELECT t1.*, COUNT(t0.initiator_id) AS initiator_count "
		+ "FROM (SELECT initiator_id FROM t_storage_dataset "
		+ "       WHERE type = 'volume' AND initiator_id IS NOT NULL AND storage_id = ?1) AS t0 "
		+ "RIGHT OUTER JOIN "
		+ "     (SELECT DISTINCT t0.* FROM t_storage_initiator t0, t_storage_has_initiator t1 "
		+ "       WHERE t0.id=t1.initiator_id AND t1.storage_id=?1) AS t1 "
		+ "ON (t0.initiator_id = t1.id) "
		+ "GROUP BY t1.id "
		+ "HAVING initiator_count < ?2 "
		+ "ORDER BY initiator_count ASC;",
		resultClass = PersistentStorageInitiator.class
    ),

    @NamedNativeQuery(
	    name = "PersistentStorage.getVolumeByName",
	    query = "SELECT * FROM t_storage_dataset WHERE name = ?1 AND type = 'volume' AND storage_id = ?2",
	    resultClass = PersistentStorageVolume.class
    )
})

@Table(name = "t_storage")
public class PersistentStorage extends PersistentResource implements Serializable
{  
   @Transient
   private static Logger           mLogger                       = Logger.getLogger(PersistentStorage.class.getName());
	
   // Serves both as the generator name and as the key of this entity's row in t_sequence. With
   // allocationSize 10, ids are taken in blocks of ten, so gaps between ids are normal.
   private static final String     COLUMN_VALUE                  = "gen_storage";
   
   /** Primary database key. */
   @TableGenerator (
         name="gen_storage",
         table="t_sequence",
         pkColumnName="seq_name",
         valueColumnName="seq_count",
         pkColumnValue=COLUMN_VALUE,
         allocationSize=10
      )
   @Column(name="id", nullable = false)
   @Id  @GeneratedValue(generator=COLUMN_VALUE)
   private Long id;

   /** Ip address or DNS name of the storage. */
   @Column(name = "ip_or_dns")
   private String mIpOrDnsName;
   
   /** Port the storage is accessed through. */
   @Column(name = "port")
   private int mPort;
   
   /** Login user name for the storage. */
   @Column(name = "login_name")
   private String mUserName;
   
   /** Login password for the storage. */
   @Column(name = "login_password")
   private String mPassword;
   
   /** Name of the ZFS pool used by the storage. */
   @Column(name = "zfs_pool_name")
   private String mZfsPoolName;

   /** String holding an arbitrary description associated with the storage. */
   @Column(name = "description")
   private String mDescription;
   
   /** The keyword specifies the storage technology type. */
   @Column(name = "type")
   private String mType;
   
   /** String containing a serialized representation of the optional data of the storage. */
   @Column(name = "optionals")
   private String mOptionals;

   @Column(name = "certificate")
   private SshCertificate mCertificate;

   /** The list of desktop providers this storage is declared.
	*  The relation is many to many. 
	*/
   @ManyToMany(mappedBy="mStorages")
   private Collection<PersistentDesktopProvider> mDesktopProviders = new LinkedList<PersistentDesktopProvider>();

   /** The list of initiators available at the storage. */
   @ManyToMany(mappedBy="mStorages")
   private Collection<PersistentStorageInitiator> mStorageInitiators = new LinkedList<PersistentStorageInitiator>();
   
   /** The list of targets available at the storage. */
   @OneToMany(mappedBy="mStorage")
   @OrderBy("mCreationTime ASC, id ASC")
   private Collection<PersistentStorageTarget> mStorageTargets = new LinkedList<PersistentStorageTarget>();
   
   /** The lists of volumes and snapshots this storage is used as a primary storage for. */
   @OneToMany(mappedBy="mStorage")
   private Collection<PersistentStorageVolume> mPrimaryStorageVolumes = new LinkedList<PersistentStorageVolume>();
   @OneToMany(mappedBy="mStorage")
   private Collection<PersistentStorageSnapshot> mPrimaryStorageSnapshots = new LinkedList<PersistentStorageSnapshot>();
   
   /** Provides table versioning for optimistic locking. */
   @Version @Column(name="version")
   private Long mVersion;

   /** This member varible will contain the password in a cleartext format. */
   @Transient
   private String          mPasswordClear = "";
   
   /** Contains the logic to encrypt/decrypt mPassword. */
   @Transient
   private PersistentPBECipher mEnigma = new PersistentPBECipher();

   ////////////////////////////////////////////////////
   //                Identifier STFF                 //
   ////////////////////////////////////////////////////
  
   @Override
   public String getId()
   {
      // null until the entity has been persisted and given an id; the named queries bind this
      // string as the storage id.
      return this.id != null ? this.id.toString() : null;
   }

   ////////////////////////////////////////////////////
   //                CREATION CODES                  //
   ////////////////////////////////////////////////////
   
   public static PersistentStorage getFromDB( String id )
   {
	 PersistentStorage persistentStorage = 
		 (PersistentStorage)PersistenceManager.getPersistentObject( PersistentStorage.class, id );
	 
	 // Only a storage that was found gets its password decrypted; null passes through to the
	 // caller.
	 if( persistentStorage != null )
		 persistentStorage.decryptPassword();

	 return persistentStorage;
   }
	   
   public static Collection<PersistentStorage> getAllStorages()
   {
      return PersistenceManager.getPersistentObjects( PersistentStorage.class );
   }
   
   
   ////////////////////////////////////////////////////
   //                  PASSWORD STUFF                //
   ////////////////////////////////////////////////////
   private void decryptPassword()
   {
	  // Create an instance which will contain a password decrypted into clear-strings.
	  mPasswordClear = mPassword != null ? mEnigma.decrypt(mPassword) : new String();
   }

   ////////////////////////////////////////////////////
   //            ACCESSORS AND MUTATORS              //
   ////////////////////////////////////////////////////

   public String getIpOrDnsName()
   {
      return this.mIpOrDnsName;
   }

   public void setIpOrDnsName( String ipOrDnsName )
   {
      this.mIpOrDnsName = ipOrDnsName;
   }

   public int getPort()
   {
      return this.mPort;
   }

   public void setPort( int port )
   {
      this.mPort = port;
   }

   public String getUserName()
   {
      return this.mUserName;
   }

   public void setUserName( String userName )
   {
      this.mUserName = userName;
   }

   // An empty mPasswordClear means the stored password has not been decrypted yet. Storages from
   // getFromDB are decrypted on load; those from getAllStorages are decrypted here on the first
   // call.
   public String getPassword()
   {
	  // Decrypt the stored password if the clear-text password has not been set yet.
      if( this.mPassword != null && this.mPasswordClear.length() == 0 )
    	decryptPassword();
   
      return( this.mPasswordClear );
   }

   public void setPassword( String password )
   {
	  // The clear and encrypted forms are always kept in step: the clear one for reads, the
	  // encrypted one for the column. null clears both, so getPassword then returns "" without
	  // decrypting.
	  if( password != null )
	  {
		  this.mPasswordClear = password;
		  this.mPassword = mEnigma.encrypt(password);
	  }
	  else
	  {
		  this.mPasswordClear = "";
		  this.mPassword = null;
	  }
   }
   
   public SshCertificate getCertificate() {
      return this.mCertificate;
   }

   public void setCertificate( SshCertificate certificate ) {
      this.mCertificate = certificate;
   }
   
   public String getZfsPoolName()
   {
      return this.mZfsPoolName;
   }

   public void setZfsPoolName( String zfsPoolName )
   {
      this.mZfsPoolName = zfsPoolName;
   }

   public String getDescription()
   {
      return this.mDescription;
   }

   public void setDescription( String description )
   {
      this.mDescription = description;
   }

   public Collection<PersistentDesktopProvider> getDesktopProviders()
   {
      PersistenceManager.loadPersistentObjects(mDesktopProviders);
      return this.mDesktopProviders;
   }
   
   // Only marks this storage modified; mDesktopProviders is left as it is. The provider side owns
   // the relation, so the join is written from there.
   protected void addDesktopProvider( PersistentDesktopProvider desktopProvider )
   {
	  setDirty();
   }
   
   protected void removeDesktopProvider( PersistentDesktopProvider desktopProvider )
   {
	  setDirty();
   }

   public String getType()
   {
      return this.mType;
   }

   public void setType( String type )
   {
      this.mType = type;
   }

   public Hashtable<String,Object> getOptionals()
   {  
      return Utilities.deserialize( mOptionals );
   }

   public void setOptionals( Hashtable<String,Object> optionals )
   {
      String tmp = Utilities.serialize(optionals);
      
      // The field is assigned only when the serialized form differs, so storing an equal map
      // leaves the persistent state as loaded.
      if( mOptionals == null || !mOptionals.equals(tmp))
    	  mOptionals = tmp.toString();
   }
   
   /** Getter function for the collection containing all storage targets 
    *  associated with this instance. 
	* @return A collection containing all storage targets for this instance. 
    */
   public Collection<PersistentStorageTarget> getStorageTargets()
   {
	  // Returns the entity's own collection after loading it, ordered by creation time and then id
	  // as declared by @OrderBy; changing it changes this entity's collection.
	  PersistenceManager.loadPersistentObjects(mStorageTargets);
	  return mStorageTargets;
   }
   
   /** Returns a collection of storage target instances, which are available
    *  for further volume assignments. A storage target is available if its 
    *  assignment count is less than the maxCount argument.
    * 
    * @param maxCount A target is only stated available, if it is assigned to a number of
	*  less volumes than specified by maxCount.
	* @return A collection of available storage target instances. If no target meets the criteria,
    *  the collection is empty.
    */
   public Collection<PersistentStorageTarget> getAvailableStorageTargets( int maxCount )
   {
	  List<PersistentStorageTarget> storageTargets = new LinkedList<PersistentStorageTarget>();
	  
	  // In case of a transaction wait timeout or a broken connection to database an exception is thrown.
      // When catching such an exception this routine continues to try the operation as long as
      // the maximum number of retries not reached yet.
      for( int noOfRetries=0, maxNoOfDbOperationRetries=PersistenceManager.getMaxNoOfDbOperationRetries(true); ; noOfRetries++ )
      {
         // Each attempt opens its own EntityManager, and finally closes it before the random wait,
         // so no manager outlives a failed attempt.
         EntityManager em = PersistenceManager.getEntityManager();
         
         try
         {
            // The RIGHT OUTER JOIN keeps targets that carry no volume yet, and COUNT over
            // target_id gives them 0. With maxCount 3, targets with 0, 1 or 2 volumes are returned
            // and one with 3 is not. The list is sorted by that count descending, so the most used
            // target still below the limit comes first. A maxCount of 0 or less yields an empty
            // list.
            Query storageTargetQuery = em.createNamedQuery("PersistentStorage.getAvailableTargets");
            storageTargetQuery.setParameter(1, this.getId()); // Storage Id
            storageTargetQuery.setParameter(2, Integer.valueOf(maxCount)); // Max Assignments
            storageTargets = storageTargetQuery.getResultList();
            
            break;
         }
         catch( PersistenceOperationNotExecutedException e )
         {
            // Counting starts at 0, so a maximum of 3 allows up to four attempts before the
            // exception reaches the caller.
            if( noOfRetries >= maxNoOfDbOperationRetries )
               throw e;

            mLogger.finest("Database operation could not be executed either due to a " +
            			   "transaction wait timeout or a broken database connection. Trying again...");
         }
         finally
         {
			em.close();
         }

		 // Reached only after a failed attempt; success leaves through break, and the last failure
		 // through the rethrow.
		 PersistenceManager.randomWait(500);
      }
      
      return storageTargets;
   }

   /** Returns a collection of storage target instances, which are available
    *  per initiator for further volume assignments. A storage target is available if its 
    *  assignment count is less than the maxCount argument.
    * 
    * @param maxCount A target is only stated available, if it is assigned to a number of
	*  less volumes than specified by maxCount.
	* @return A collection of available storage target instances. If no target meets the criteria,
    *  the collection is empty.
    */
   public Collection<PersistentStorageTarget> getAvailableStorageTargets( int maxCount,
		   																  PersistentStorageInitiator storageInitiator )
   {
	  List<PersistentStorageTarget> storageTargets = new LinkedList<PersistentStorageTarget>();
	  
	  // In case of a transaction wait timeout or a broken connection to database an exception is thrown.
      // When catching such an exception this routine continues to try the operation as long as
      // the maximum number of retries not reached yet.
      for( int noOfRetries=0, maxNoOfDbOperationRetries=PersistenceManager.getMaxNoOfDbOperationRetries(true); ; noOfRetries++ )
      {
         EntityManager em = PersistenceManager.getEntityManager();
         
         try
         {
            // Only volumes of this storage that use the given initiator are counted, so a target
            // full for one initiator can still be returned for another. The query ends with LIMIT
            // 1 after ordering by creation time and id, so the list holds at most one target: the
            // oldest one still below maxCount.
            Query storageTargetQuery = em.createNamedQuery("PersistentStorage.getAvailableTargetByInitiator");
            storageTargetQuery.setParameter(1, this.getId()); // Storage Id
            storageTargetQuery.setParameter(2, Integer.valueOf(maxCount)); // Max Assignments
            // storageInitiator must be non-null, since its id is read here.
            storageTargetQuery.setParameter(3, storageInitiator.getId()); // storage initiator ID
            storageTargets = storageTargetQuery.getResultList();
            
            break;
         }
         catch( PersistenceOperationNotExecutedException e )
         {
            if( noOfRetries >= maxNoOfDbOperationRetries )
               throw e;

            mLogger.finest("Database operation could not be executed either due to a " +
            			   "transaction wait timeout or a broken database connection. Trying again...");
         }
         finally
         {
			em.close();
         }

		 PersistenceManager.randomWait(500);
      }
      
      return storageTargets;
   }

   
   /** Returns a collection of storage initiator instances, which are available
    *  for further LUN masking assignments. A storage initiator is available if its 
    *  assignment count is less than the maxCount argument.
    * 
    * @param maxCount A target is only stated available, if it is assigned to a number of
	*  less LUNs than specified by maxCount.
	* @return A collection of available storage initiator instances. If no target meets the criteria,
    *  the collection is empty.
    */
   public Collection<PersistentStorageInitiator> getAvailableStorageInitiators( int maxCount )
   {
	  List<PersistentStorageInitiator> storageInitiators = new LinkedList<PersistentStorageInitiator>();
	  
	  // In case of a transaction wait timeout or a broken connection to database an exception is thrown.
      // When catching such an exception this routine continues to try the operation as long as
      // the maximum number of retries not reached yet.
      for( int noOfRetries=0, maxNoOfDbOperationRetries=PersistenceManager.getMaxNoOfDbOperationRetries(true); ; noOfRetries++ )
      {
         EntityManager em = PersistenceManager.getEntityManager();
         
         try
         {
            // Only initiators linked to this storage through t_storage_has_initiator are
            // considered; those without volumes count 0. The list is sorted by count ascending, so
            // the least used initiator comes first.
            Query storageInitiatorQuery = em.createNamedQuery("PersistentStorage.getAvailableInitiators");
            storageInitiatorQuery.setParameter(1, this.getId()); // Storage Id
            storageInitiatorQuery.setParameter(2, Integer.valueOf(maxCount)); // Max Assignments
            storageInitiators = storageInitiatorQuery.getResultList();
            
            break;
         }
         catch( PersistenceOperationNotExecutedException e )
         {
            if( noOfRetries >= maxNoOfDbOperationRetries )
               throw e;

            mLogger.finest("Database operation could not be executed either due to a " +
            			   "transaction wait timeout or a broken database connection. Trying again...");
         }
         finally
         {
			em.close();
         }

		 PersistenceManager.randomWait(500);
      }
      
      return storageInitiators;
   }
   
   public Collection<PersistentLocallyManagedVM> getRegisteredVMs()
   {
		Collection<PersistentLocallyManagedVM> storageRegisteredVMs = new LinkedList<PersistentLocallyManagedVM>();
      
      // In case of a transaction wait timeout or a broken connection to database an exception is thrown.
      // When catching such an exception this routine continues to try the operation as long as
      // the maximum number of retries not reached yet.
      for( int noOfRetries=0, maxNoOfDbOperationRetries=PersistenceManager.getMaxNoOfDbOperationRetries(true); ; noOfRetries++ )
      {
         EntityManager em = PersistenceManager.getEntityManager();
         
         try
         {
			//Append all registered templates to the returned collection.
            Query registeredTemplatesQuery = em.createNamedQuery("PersistentStorage.getRegisteredTemplates");
            registeredTemplatesQuery.setParameter(1, this.getId()); // storage Id
            for( PersistentTemplateBaseImpl template : (List<PersistentTemplateBaseImpl>)registeredTemplatesQuery.getResultList() )
            {
				// Every template row that is not a PersistentTemplate is cast to
				// PersistentSysprepMaster, so any other subtype fails with ClassCastException.
				// Templates are added before desktops.
				if( template instanceof PersistentTemplate )
					storageRegisteredVMs.add( (PersistentTemplate) template );
				else
					storageRegisteredVMs.add( (PersistentSysprepMaster) template );
            }

			//Append all registered desktops to the returned collection.
            Query registeredDesktopsQuery = em.createNamedQuery("PersistentStorage.getRegisteredDesktops");
            registeredDesktopsQuery.setParameter(1, this.getId());
            storageRegisteredVMs.addAll( (List<PersistentLocallyManagedDesktop>)registeredDesktopsQuery.getResultList() );
            
            break;
         }
         catch( PersistenceOperationNotExecutedException e )
         {
            if( noOfRetries >= maxNoOfDbOperationRetries )
               throw e;

            mLogger.finest("Database operation could not be executed either due to a " +
            			   "transaction wait timeout or a broken database connection. Trying again...");
         }
         finally
         {
			em.close();
         }

		 PersistenceManager.randomWait(500);
      }
      
      return storageRegisteredVMs;
   }

  // Like the desktop provider methods: the target collection is not touched, only setDirty is
  // called.
  void registerStorageTarget( PersistentStorageTarget storageTarget )
   {
	  setDirty();
   }
   
   void unregisterStorageTarget( PersistentStorageTarget storageTarget )
   {
	  setDirty();
   }
   
   
   /** Returns a collection of storage initiators which have been registered with this instance.
    * 
    * @return A collection of PersistentStorageInitiator instances. If no initiators have been
    *  registered with this instance, the collection is empty. 
    */
   public Collection<PersistentStorageInitiator> getStorageInitiators()
   {
	  PersistenceManager.loadPersistentObjects(mStorageInitiators);
	  return mStorageInitiators;
   }
   
   // Same rule for datasets: only setDirty; mPrimaryStorageVolumes and mPrimaryStorageSnapshots
   // are not changed here.
   void registerStorageDataset( PersistentStorageDataset registeredDataset )
   {
	  setDirty();
   }
   
   void unregisterStorageDataset( PersistentStorageDataset unregisteredDataset )
   {
	  setDirty();
   }
   
   /** Returns the volume of this storage which has the specified name, or null if
    * 	no such volume exists. 
    * 
    * @param desktopName Name of the volume.
    * @return PersistentStorageVolume instance or null if no such volume exists.
    */
   public PersistentStorageVolume getRegisteredVolumeByName( String desktopName )
   {
	  PersistentStorageVolume desktopVolume = null;
      
      // In case of a transaction wait timeout or a broken connection to database an exception is thrown.
      // When catching such an exception this routine continues to try the operation as long as
      // the maximum number of retries not reached yet.
      for( int noOfRetries=0, maxNoOfDbOperationRetries=PersistenceManager.getMaxNoOfDbOperationRetries(true); ; noOfRetries++ )
      {
         EntityManager em = PersistenceManager.getEntityManager();
         
         try
         {
            Query volumeQuery = em.createNamedQuery("PersistentStorage.getVolumeByName");
            volumeQuery.setParameter(1,desktopName);
            volumeQuery.setParameter(2,this.getId()); // Storage ID
            // No match raises NoResultException, handled below as null. Several volumes with this
            // name on this storage raise NonUniqueResultException, which is not caught here.
            desktopVolume = (PersistentStorageVolume)volumeQuery.getSingleResult();
            
            break;
         }
         catch( NoResultException e )
         {
            // In case of a NoResultException stop the loop and return with volume equal to null.
            break;
         }
         catch( PersistenceOperationNotExecutedException e )
         {
            if( noOfRetries >= maxNoOfDbOperationRetries )
               throw e;

            mLogger.finest("Database operation could not be executed either due to a " +
            			   "transaction wait timeout or a broken database connection. Trying again...");
         }
         finally
         {
			em.close();
         }

		 PersistenceManager.randomWait(500);
      }
      
      return desktopVolume;
   }
   
   /** Returns a collection of volume instances which uses this storage as a primary one. 

    * @return A collection of PersistentStorageVolume instances. If no volumes uses this storage as a primary one,
		   the collection is empty. 
    */
   public Collection<PersistentStorageVolume> getRegisteredVolumes()
   {
	   PersistenceManager.loadPersistentObjects(mPrimaryStorageVolumes);
	   return mPrimaryStorageVolumes;
   }
   

   /** Returns a collection of snapshot instances which uses this storage as a primary one. 

    * @return A collection of PersistentStorageSnapshot instances. If no snapshots uses this storage as a primary one,
		   the collection is empty. 
    */
   public Collection<PersistentStorageSnapshot> getRegisteredSnapshots()
   {
	   PersistenceManager.loadPersistentObjects(mPrimaryStorageSnapshots);
	   return mPrimaryStorageSnapshots;
   }

	
   /** Returns the global storage volume count associated with this storage
    *  for a given storage target and storage initiator.
    *
	* @param storageTarget A PersistentStorageTarget instance used as filter
	*  when querying the number of applicable storage volumes. If this value is
	*  null or unset, a wildcard is used instead.
	* @param storageInitiator A PersistentStorageInitiator instance used as filter
	*  when querying the number of applicable storage volumes. If this 
	*  value is null or unset, a wildcard is used instead.
    * @return The number of volumes currently associated with this storage.
    * @throws PersistenceOperationNotExecutedException Could not execute operation.
    */
   public long getVolumeCount( PersistentStorageTarget storageTarget, 
		   					   PersistentStorageInitiator storageInitiator )
   {
      long volumeCount = 0;
      
	  // A storage that has not been saved has no id; the count is then 0 and no query runs.
	  if( this.getId() != null )
      {
         int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);
         EntityManager em = null;

         try
         {
            // Unlike the instance queries above, one EntityManager serves every retry here and is
            // closed once after the loop.
            em = PersistenceManager.getEntityManager();

            // In case of a transaction wait timeout or a broken connection to database an exception is thrown.
            // When catching such an exception this routine continues to try the operation as long as
            // the maximum number of retries not reached yet.
            for( int noOfRetries=0; ; noOfRetries++ )
            {
               try
               {
                  Query q = em.createNamedQuery("PersistentStorage.getVolumeCount");
                  
                  boolean storageTargetIsValid = storageTarget != null && storageTarget.getId() != null;
                  boolean storageInitiatorIsValid = storageInitiator != null && storageInitiator.getId() != null;
                  
                  q.setParameter(1, this.getId() );
                  // With a target that has an id, parameter 2 is that id and parameter 3 is "x",
                  // so only rows whose target_id matches count. Otherwise both are "%": a set
                  // target_id matches the first branch, and a NULL target_id, which LIKE never
                  // matches, is caught by "id LIKE '%'" instead, so every volume of this storage
                  // counts. Parameters 4 and 5 work the same way for the initiator.
                  q.setParameter(2, storageTargetIsValid ? storageTarget.getId() : "%" );
                  // Example: target 42 gives the pair ("42", "x"); a null target, or one not yet
                  // saved, gives ("%", "%").
                  q.setParameter(3, storageTargetIsValid ? "x" : "%" );
                  q.setParameter(4, storageInitiatorIsValid ? storageInitiator.getId() : "%" );
                  q.setParameter(5, storageInitiatorIsValid ? "x" : "%" );
                  
			      volumeCount = (Long)q.getSingleResult();
                  
                  break;
               }
               catch( NoResultException e )
               {
                  // In case of a NoResultException stop the loop and return with volumeCount equal to 0.
                  break;
               }
               catch( PersistenceOperationNotExecutedException e )
               {
                  if( noOfRetries >= maxNoOfDbOperationRetries )
                     throw e;
      
                  mLogger.finest( this.toString() + ".getStorageVolumeCount " + 
                                  String.valueOf(noOfRetries+1) + ". attempt failed. " +
                                  "Database operation could not be executed either due to a " +
                                  "transaction wait timeout or a broken database connection. Trying again..." );
               }
      
               PersistenceManager.randomWait(500);
            }
         }
         finally
         {
            em.close();
         }
      }
      
	  return volumeCount;
   }
   
   
   /** Returns a hierarchical map containing storageIds mapping to the desktop counts grouped
    *  by the templates referenced by these storages. In case of a NoResultException, an empty map
    *  is returned. For executing the query, the static native query PersistentStorage.getStorageStatistics
    *  is used.
    * 
    *	@return Map containing storage ids mapping to the desktop counts per template id.
    */
   public static HashMap<String, HashMap<String, Long>> getStorageStatistics()
   {
	   HashMap<String, HashMap<String, Long>> storageStatistics = new HashMap<String, HashMap<String, Long>>();
      int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);
      EntityManager em = null;

      try
      {
         em = PersistenceManager.getEntityManager();

         // In case of a transaction wait timeout or a broken connection to database an exception is thrown.
         // When catching such an exception this routine continues to try the operation as long as
         // the maximum number of retries not reached yet.
         for( int noOfRetries=0; ; noOfRetries++ )
         {
            try
            {
               // Rows come from a UNION. The first part gives, per storage and template, the
               // number of desktops with a volume there. The second adds revision templates that
               // have a volume on a storage but no desktop referencing them, with a count of 0.
               // Each row is (storage id, template id, count).
               Query q = em.createNamedQuery("PersistentStorage.getStorageStatistics");
               for( Object[] vol : (List<Object[]>)q.getResultList() )
               {
				   String storageId = ((Long)vol[0]).toString();
				   String templateId;
				   // A desktop without template_id_v31 yields a NULL template column; such
				   // desktops are counted under the empty-string key.
				   if((Long)vol[1]==null)
					   templateId=new String();
				   else
					   templateId = ((Long)vol[1]).toString();
				   Long volumeCount = (Long)vol[2];
				   
				   // Do we need to create the map for this storage?
				   HashMap<String, Long> templateMap =  storageStatistics.get(storageId);
				   // A storage's inner map is created on its first row; putting it back for later
				   // rows replaces it with itself.
				   if(templateMap==null)
					   templateMap = new HashMap<String, Long>();
				   
				   templateMap.put(templateId, volumeCount);
				   storageStatistics.put(storageId, templateMap);
               }
               
               break;
            }
            catch( NoResultException e )
            {
               // In case of a NoResultException stop the loop and return with storageStatistics equal to an empty map.
               break;
            }
            catch( PersistenceOperationNotExecutedException e )
            {
               if( noOfRetries >= maxNoOfDbOperationRetries )
                  throw e;
     
               mLogger.finest( "getStorageTemplateStatistics() " + 
                               String.valueOf(noOfRetries+1) + ". attempt failed. " +
                               "Database operation could not be executed either due to a " +
                               "transaction wait timeout or a broken database connection. Trying again..." );
            }
     
            PersistenceManager.randomWait(500);
         }
      }
      finally
      {
         em.close();
      }
      
	  return storageStatistics;
   }


   /** Returns a hash map containing template ids mapping to their respective clone
	*  source disk sizes. Only templates of type "revision" are contained.
	* @return Map containing template ids mapping to disk sizes of the clone sources.
	*/
   public static HashMap<String, Long> getTemplatesData()
   {
	   HashMap<String, Long> templateDataMap = new HashMap<String, Long>();
      int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);
      EntityManager em = null;

      try
      {
         em = PersistenceManager.getEntityManager();

         // In case of a transaction wait timeout or a broken connection to database an exception is thrown.
         // When catching such an exception this routine continues to try the operation as long as
         // the maximum number of retries not reached yet.
         for( int noOfRetries=0; ; noOfRetries++ )
         {
            try
            {
               // DISTINCT applies to the (template id, volume size) pair, so a revision whose
               // volumes differ in size gives several rows. put keeps whichever comes last, and
               // the query sets no order.
               Query q = em.createNamedQuery("PersistentStorage.getCloneSourceStatistics");
               for( Object[] templateInfo : (List<Object[]>)q.getResultList() )
               {
				   String templateId = ((Long)templateInfo[0]).toString();
				   Long sourceSize = (Long)templateInfo[1];

				   templateDataMap.put(templateId, sourceSize);
               }
               
               break;
            }
            catch( NoResultException e )
            {
               // In case of a NoResultException stop the loop and return with templateDataMap equal to an empty map.
               break;
            }
            catch( PersistenceOperationNotExecutedException e )
            {
               if( noOfRetries >= maxNoOfDbOperationRetries )
                  throw e;
     
               mLogger.finest( "getCloneSourceStatistics() " + 
                               String.valueOf(noOfRetries+1) + ". attempt failed. " +
                               "Database operation could not be executed either due to a " +
                               "transaction wait timeout or a broken database connection. Trying again..." );
            }
     
            PersistenceManager.randomWait(500);
         }
      }
      finally
      {
         em.close();
      }
      
	  return templateDataMap;
   }



   /** Returns a HashMap containing the desktop statistics for this storage.
	  The key-value pairs of the map are:
	  <br>
	  <b>number_of_desktops</b> - The total number of desktops booked on this storage. <br>
	  <b>number_of_available_desktops</b> - The total number of available (instantly useful) desktops. <br>
	  <b>number_of_assigned_desktops</b> - The total number of assigned desktops. <br>
	  @return HashMap containing desktop statistics of this storage.
	*/
   public HashMap<String, Long> getDesktopStatistics()
   {
	  // The query has three plain "?" placeholders, each compared with storage_id. Its first count
	  // is taken over distinct (desktop, storage) pairs of non-template desktops on this storage.
	  return PersistenceManager.executeDesktopStatisticsQuery("PersistentStorage.getDesktopStatistics", 
			  												  this.getId());
   }


	/** Returns the desktops located on this storage which match the given filter string.
	 * 
	 * @param filterString The filter criteria represented by a string.
	 * @return Collection of desktops matching the specified filter.
	 * @exception ServiceException If an error occurs during the search.
	 */
	public Collection<PersistentDesktop> getDesktopsByFilterString( String filterString ) 
													throws ServiceException
	{
		return new PersistentDesktopSearchQuery("t1.storage_id", this.getId(), filterString).getDesktops();
	}


	/** Returns the templates located on this storage which match the given filter string.
	 * 
	 * @param filterString The filter criteria represented by a string.
	 * @return Collection of templates matching the specified filter.
	 * @exception ServiceException If an error occurs during the search.
	 */
	public Collection<PersistentTemplate> getTemplatesByFilterString( String filterString ) 
														throws ServiceException
	{
		return new PersistentDesktopSearchQuery("t1.storage_id", this.getId(), filterString).getTemplates();
	}

	
   // Order matters here: the providers are read and marked dirty before mDesktopProviders is
   // cleared, because the provider side owns the relation (mappedBy), and super.destroy runs last.
   // The field is null afterwards.
   @Override
   public void destroy() throws ServiceException
   {
		// Delete all outstanding version 30 templates from database in case such ones exist.
		PersistentDesktop.removeOld30TemplatesFromDatabase();
		 
		// Mark all desktop provider instances of this storage as modified.
		for( PersistentDesktopProvider pDesktopProvider : getDesktopProviders() )
	 		pDesktopProvider.setDirty();

		// Remove the references to the desktop providers.
		mDesktopProviders = null;
		 
		super.destroy();
   } 
}
