/*
 * Base for container tests. Before each test it starts a fresh embedded JBIContainer without an
 * MBean server, activates the recorder and binds a client to the container. The container is shut
 * down after the test. Subclasses activate components with activate, build exchanges with prepare,
 * read content with content, and collect forwarded exchanges through recorder.await.
 */
package org.obrinix.smx.components.attachments;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.activation.DataHandler;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.namespace.QName;

import org.apache.servicemix.MessageExchangeListener;
import org.apache.servicemix.client.DefaultServiceMixClient;
import org.apache.servicemix.components.util.ComponentSupport;
import org.apache.servicemix.jbi.container.ActivationSpec;
import org.apache.servicemix.jbi.container.JBIContainer;
import org.apache.servicemix.jbi.jaxp.SourceTransformer;
import org.apache.servicemix.jbi.jaxp.StringSource;
import org.apache.servicemix.jbi.util.ByteArrayDataSource;
import org.junit.After;
import org.junit.Before;

/**
 * Runs components in ServiceMix's JBIContainer, wired as servicemix.xml wires them: each one under
 * the service urn:it:eng:obrinix:{name}, sending on to its destinationService. The "recorder"
 * service keeps every exchange it receives.
 */
public abstract class ContainerSupport {
    /**
     * Namespace of every service QName built here; tests also use it to build expected sender
     * endpoint values.
     */
    static final String NS = "urn:it:eng:obrinix";

    protected JBIContainer container;
    protected DefaultServiceMixClient client;
    /**
     * JUnit creates a new test instance for each test method, so each test starts with an empty
     * recorder.
     */
    protected final Recorder recorder = new Recorder();

    @Before
    public void startContainer() throws Exception {
        container = new JBIContainer();
        container.setEmbedded(true);
        // With no MBean server used or created, the container runs in process without JMX
        // registration.
        container.setUseMBeanServer(false);
        container.setCreateMBeanServer(false);
        // init has to run before start.
        container.init();
        container.start();
        // The recorder gets no destination because it forwards nothing.
        activate("recorder", recorder, null);
        client = new DefaultServiceMixClient(container);
    }

    @After
    public void stopContainer() throws Exception {
        // Shutting down after every test lets the next test activate the same service names again,
        // such as "unpack", in its own fresh container.
        container.shutDown();
    }

    /**
     * The name is both the component name and the local part of its service; a null destination
     * leaves destinationService unset.
     */
    protected void activate(String name, Object component, String destination) throws Exception {
        ActivationSpec spec = new ActivationSpec(name, component);
        spec.setService(new QName(NS, name));
        if (destination != null) {
            spec.setDestinationService(new QName(NS, destination));
        }
        container.activateComponent(spec);
    }

    /** Addresses the exchange to the service, with the XML content and one attachment per name holding the name's bytes. */
    protected static <T extends MessageExchange> T prepare(T exchange, String service, String xml, String... attachmentNames)
            throws Exception {
        exchange.setService(new QName(NS, service));
        NormalizedMessage in = exchange.getMessage("in");
        in.setContent(new StringSource(xml));
        for (String name : attachmentNames) {
            // Each attachment holds its own name as UTF-8 bytes, typed text/plain, so tests can
            // check which bytes went with which name.
            in.addAttachment(name, new DataHandler(new ByteArrayDataSource(name.getBytes("UTF-8"), "text/plain")));
        }
        return exchange;
    }

    protected static String content(NormalizedMessage message) throws Exception {
        return new SourceTransformer().contentToString(message);
    }

    public static class Recorder extends ComponentSupport implements MessageExchangeListener {
        /**
         * Copy-on-write because exchanges are added on container threads while the test thread
         * reads them through await.
         */
        private final List<MessageExchange> exchanges = new CopyOnWriteArrayList<MessageExchange>();

        public void onMessageExchange(MessageExchange exchange) throws MessagingException {
            // Only ACTIVE exchanges are recorded and answered, so the status updates that come
            // back later are not recorded a second time.
            if (exchange.getStatus() == ExchangeStatus.ACTIVE) {
                exchanges.add(exchange);
                // Answering with done lets the sender's exchange reach DONE.
                done(exchange);
            }
        }

        /** Waits up to ten seconds for the count of exchanges, and returns those received. */
        public List<MessageExchange> await(int count) throws InterruptedException {
            // 100 polls of 100 ms give the ten seconds; a count of 0 returns at once. The live
            // list comes back, so it may hold fewer than count after a timeout.
            for (int i = 0; i < 100 && exchanges.size() < count; i++) {
                Thread.sleep(100);
            }
            return exchanges;
        }
    }
}
