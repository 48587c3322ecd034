package jp.co.evrovel.openstaging.connectmanager.model;

import org.xml.sax.Attributes;

public class ConnectObject {
	
	/**
	 * These defaults hold only for the protected no-arg constructor; the other constructors
	 * overwrite the first four.
	 */
	protected String version = "";
	protected String connectObjectId = "";
	protected String connectObjectName = "";
	protected String db = "";

	protected String url = "";
	protected String user = "";
	protected String password = "";
	protected String initScript = "";

	protected DBRepository dbRepository = null;

	protected ConnectObject() {
	}

	/**
	 * Attributes missing from the element come back as null and replace the empty-string defaults.
	 */
	public ConnectObject(Attributes attrs) {
		this.version = attrs.getValue("version");
		this.connectObjectId = attrs.getValue("connectObjectId");
		this.connectObjectName = attrs.getValue("connectObjectName");
		this.db = attrs.getValue("db");
	}

	public ConnectObject(String version, String connectObjectId, String connectObjectName, String db) {
		this.version = version;
		this.connectObjectId = connectObjectId;
		this.connectObjectName = connectObjectName;
		this.db = db;
	}

	/**
	 * Creates the repository on first use, so objects can be added without setRepository.
	 */
	public void addDBObject(DBObject dbObject) {
		if(dbRepository == null){
			//dbRepositoryがNull
			dbRepository = new DBRepository();
		}
		dbRepository.addDBObject(dbObject);
	}

	/**
	 * Returns null when no repository has been set or created.
	 */
	public DBObject getObject(String objectId) {
		if (dbRepository == null) {
			return null;
		}
		return dbRepository.getDBObject(objectId);
	}

	/**
	 * @param db the db to set
	 */
	public void setDb(String db) {
		this.db = db;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param initScript the initScript to set
	 */
	public void setInitScript(String initScript) {
		this.initScript = initScript;
	}


	/**
	 * @return the connectObjectId
	 */
	public String getConnectObjectId() {
		return connectObjectId;
	}

	/**
	 * @return the connectObjectName
	 */
	public String getConnectObjectName() {
		return connectObjectName;
	}

	/**
	 * @return the db
	 */
	public String getDb() {
		return db;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the initScript
	 */
	public String getInitScript() {
		return initScript;
	}


	/**
	 * Null is rejected. Any object stored under the same dbObjectId is removed first, so the given
	 * object takes its place.
	 */
	public void replaceOrAddDBObject(DBObject dbObject){
		if(dbObject == null){
			throw new IllegalArgumentException();
		}
		if(dbRepository == null){
			dbRepository = new DBRepository();
		}
		dbRepository.removeDBObject(dbObject.dbObjectId);
		dbRepository.addDBObject(dbObject);
	}

	/**
	 * @return dbRepository
	 */
	public DBRepository getRepository() {
		return dbRepository;
	}
	
	/**
	 * Replaces the whole repository, including objects already added through addDBObject.
	 */
	public void setRepository(DBRepository dbRepository){
		this.dbRepository = dbRepository;
	}
	
	
}
