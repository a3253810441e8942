/*
 * Empty serializable model class whose no-argument constructor sets no state.
 */
package org.obrinix.metadb.model;

import java.io.Serializable;

public class Component implements Serializable {

	public Component() {
	}

}
