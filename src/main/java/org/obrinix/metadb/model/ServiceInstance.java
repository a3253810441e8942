/*
 * Pairs a numeric instance id with the Service that owns it, with getters and setters for both
 * fields.
 */
package org.obrinix.metadb.model;

import java.io.Serializable;

public class ServiceInstance implements Serializable {

	private long idServiceInstance;
	private Service service;

	/**
	 * Leaves the id at 0 and the service null until the setters run.
	 */
	public ServiceInstance() {
	}

	public ServiceInstance(long idServiceInstance, Service service) {
		this.idServiceInstance = idServiceInstance;
		this.service = service;
	}

	public long getIdServiceInstance() {
		return this.idServiceInstance;
	}

	public void setIdServiceInstance(long idServiceInstance) {
		this.idServiceInstance = idServiceInstance;
	}

	public Service getService() {
		return this.service;
	}

	public void setService(Service service) {
		this.service = service;
	}

}
