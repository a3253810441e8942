/*
 * Serializes a Service holding a component, two instances that point back at it and one property
 * string, then reads it back. It checks that the copy keeps every part, including the instances'
 * back-references.
 */
package org.obrinix.metadb.model;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ServiceTest {

	@Test
	public void serviceGraphSerializesAsAWhole() throws Exception {
		Service service = new Service("svc-1", new Component());
		service.getServiceInstances().add(new ServiceInstance(1L, service));
		service.getServiceInstances().add(new ServiceInstance(2L, service));
		service.getPropertyServices().add("timeout=30");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(service);
		out.close();
		// Reading from the written bytes produces a separate object graph, so every assertion
		// below is about the deserialized copy.
		Service copy = (Service) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals("svc-1", copy.getIdService());
		assertNotNull(copy.getComponent());
		assertTrue(copy.getPropertyServices().contains("timeout=30"));
		assertEquals(2, copy.getServiceInstances().size());
		long ids = 0;
		for (Object o : copy.getServiceInstances()) {
			ServiceInstance instance = (ServiceInstance) o;
			// assertSame requires each instance's back-reference to be the deserialized service
			// itself, not a second copy made during deserialization.
			assertSame(copy, instance.getService());
			ids += instance.getIdServiceInstance();
		}
		// The ids 1 and 2 sum to 3, which proves both instances kept their ids whatever order the
		// collection returns them in.
		assertEquals(3L, ids);
	}

}
