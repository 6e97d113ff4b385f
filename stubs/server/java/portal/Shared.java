/*
 * Part of the replacement for the portal server (see PortalServer.java): the one place per JVM
 * that holds the running server and its data.
 *
 * Robolectric loads test code (and so these classes) through a class loader of its own per
 * sandbox, and a test run may use more than one sandbox. Static fields would then exist once per
 * sandbox, and a second start() would find the port taken by a server whose data it cannot see.
 * So the state is kept in a map of JDK types only (HttpServer, ExecutorService, Integer, the data
 * tree), reachable through the platform MBean server, which every class loader shares.
 */
package portal;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

final class Shared implements DynamicMBean {
    /** Keys of the shared state map. */
    static final String SERVER = "server";     // com.sun.net.httpserver.HttpServer, while running
    static final String EXECUTOR = "executor"; // java.util.concurrent.ExecutorService, while running
    static final String PORT = "port";         // Integer, while running
    static final String DATA = "data";         // Map<String,Object>, the data tree (see Store)

    private static final String NAME = "portal:type=PortalServerState";
    private static volatile Map<String, Object> cached;

    private final Map<String, Object> state = new ConcurrentHashMap<>();

    private Shared() {
    }

    /** The JVM-wide state map, made on first use. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> state() {
        Map<String, Object> s = cached;
        if (s != null) {
            return s;
        }
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(NAME);
            synchronized (mbs) { // the same object for every class loader
                if (mbs.isRegistered(name)) {
                    s = (Map<String, Object>) mbs.getAttribute(name, "State");
                } else {
                    Shared holder = new Shared();
                    mbs.registerMBean(holder, name);
                    s = holder.state;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot reach the shared portal server state", e);
        }
        cached = s;
        return s;
    }

    // ---------------------------------------------------------------- DynamicMBean

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException {
        if ("State".equals(attribute)) {
            return state;
        }
        throw new AttributeNotFoundException(attribute);
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute.getName());
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList l = new AttributeList();
        for (String a : attributes) {
            if ("State".equals(a)) {
                l.add(new Attribute(a, state));
            }
        }
        return l;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) {
        throw new UnsupportedOperationException(actionName);
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        return new MBeanInfo(Shared.class.getName(), "State of the portal server replacement",
                new MBeanAttributeInfo[] {
                    new MBeanAttributeInfo("State", "java.util.Map", "server, port and data", true, false, false)
                }, null, null, null);
    }
}
