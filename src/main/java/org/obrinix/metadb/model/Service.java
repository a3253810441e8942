/*
 * Models a service as a string id, the Component it belongs to, and two raw untyped Sets of
 * related objects, exposed through plain getters and setters that read and replace each field.
 */
package org.obrinix.metadb.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Service implements Serializable {

	private String idService;
	private Component component;
	/**
	 * Both sets start empty, so the getters return a non-null set after the no-argument or
	 * two-argument constructor; the four-argument constructor and the setters store the given set
	 * as is, even null.
	 */
	private Set serviceInstances = new HashSet(0);
	private Set propertyServices = new HashSet(0);

	public Service() {
	}

	public Service(String idService, Component component) {
		this.idService = idService;
		this.component = component;
	}

	public Service(String idService, Component component, Set serviceInstances,
			Set propertyServices) {
		this.idService = idService;
		this.component = component;
		this.serviceInstances = serviceInstances;
		this.propertyServices = propertyServices;
	}

	public String getIdService() {
		return this.idService;
	}

	public void setIdService(String idService) {
		this.idService = idService;
	}

	public Component getComponent() {
		return this.component;
	}

	public void setComponent(Component component) {
		this.component = component;
	}

	public Set getServiceInstances() {
		return this.serviceInstances;
	}

	public void setServiceInstances(Set serviceInstances) {
		this.serviceInstances = serviceInstances;
	}

	public Set getPropertyServices() {
		return this.propertyServices;
	}

	public void setPropertyServices(Set propertyServices) {
		this.propertyServices = propertyServices;
	}

}
