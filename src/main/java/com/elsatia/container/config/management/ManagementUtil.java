package com.elsatia.container.config.management;

import com.elsatia.track.TrackDocument;
import com.elsatia.util.ClassUtil;
import com.elsatia.util.management.CustomMBean;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class ManagementUtil extends com.elsatia.util.management.ManagementUtil {

    /**
     * checkControlPermission checks this permission. Callers need it granted whenever a
     * SecurityManager is installed.
     */
    public final static Permission CONTROL_PERMISSION = new RuntimePermission("com.elsatia.container.control");

    /**
     * Captured once, when this class initializes. Every service MBean made by the factory gets the
     * same loader, whatever thread registers it.
     */
    private final static ClassLoader MAIN_LOADER = ClassUtil.getContextClassLoader(ManagementUtil.class);

    private final static CustomMBean.Factory SERVICE_MBEAN_FACTORY = new CustomMBean.Factory() {
        @Override
        public CustomMBean newMBean(Object impl, Class<?> iface) {
            // Unchecked cast. CustomMBean takes a Class<Object>, while the factory receives
            // Class<?>.
            return new CustomMBean(impl, (Class<Object>)iface, MAIN_LOADER);
        }};

    private ManagementUtil() {
        // just A util.
    }

    /**
     * Without a SecurityManager the check is skipped and every caller passes. With one, a denied
     * caller gets a SecurityException.
     */
    public static void checkControlPermission() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(CONTROL_PERMISSION);
        }
    }

    /**
     * Register a management service using the default non-required 'managed object' creation strategy.
     *
     * This is equivalent to calling #registerContainerService(serviceName, managementService, false).
     */
    public static void registerContainerService(String serviceName, Object managementService) {
        registerContainerService(serviceName, managementService, false);
    }

    /**
     * Register a management service and optionally configured it for required operation.
     *
     * @param serviceName the name of the managed service.
     * @param managementService the management service.
     * @param isRequired whether this service is required for the managing runtime.  If set to true, failing attempts to get the management service may result in an outage of the runtime.
     */
    public static void registerContainerService(String serviceName, Object managementService, boolean isRequired) {
        // Every container service goes through SERVICE_MBEAN_FACTORY, so all of them share
        // MAIN_LOADER.
        registerService(serviceName, managementService, isRequired, SERVICE_MBEAN_FACTORY);
    }

    /**
     * Constructs a composite data to match the given composite type from the given
     * {@link TrackDocument}
     */
    public static CompositeData toCompositeData(TrackDocument doc, CompositeType ct) {

        // create the new composite data.
        try {

            // start with simple type for all.
            Map<String, Object> typedProps = doc.getAsTypedValues();
            // names and types are parallel lists filled in the same loop. Index i in one must
            // describe index i in the other.
            List<String> names = new ArrayList<String>(typedProps.size());
            List<OpenType<?>> types = new ArrayList<OpenType<?>>(typedProps.size());
            for(Map.Entry<String, Object> e : typedProps.entrySet()) {
                names.add(e.getKey());
                Object value = e.getValue();

                // start with simple string, try to update later.
                SimpleType<?> type = SimpleType.STRING;
                // Null values and any class other than Integer, Long or Date keep the STRING type.
                if ((value != null) && !(value instanceof String)) {
                    if (value instanceof Integer)
                        type = SimpleType.INTEGER;
                    else if (value instanceof Long)
                        type = SimpleType.LONG;
                    else if (value instanceof Date)
                        type = SimpleType.DATE;
                }
                types.add(type);
            }

            // add any properties from the composite type which values are known.
            // must do this in the lowercase form first to capture the common case first.
            for (String item : ct.keySet()) {
                String lcaseItem = item.toLowerCase();
                // Document keys are looked up in lowercase. For example, doc key "status" with
                // composite key "Status" is re-put as "Status", and names is renamed at the same
                // index, so types stays aligned.
                Object value = typedProps.remove(lcaseItem);
                if (value != null) {
                    // replace lower case with the real thing.
                    typedProps.put(item, value);
                    names.set(names.indexOf(lcaseItem), item);
                } else if (!typedProps.containsKey(item)) {
                    // the value doesn't appear to have ever been known (not the lcase nor the actual case), include new.
                    names.add(item);
                    types.add(ct.getType(item));
                    typedProps.put(item, null);
                }
            }

            String[] nameArr = names.toArray(new String[names.size()]);
            OpenType<?>[] typeArr = types.toArray(new OpenType<?>[types.size()]);
            // The result gets a new CompositeType with ct's name and description. Item names
            // double as descriptions, and it also keeps document keys that ct lacks.
            return new CompositeDataSupport(new CompositeType(ct.getTypeName(), ct.getDescription(), nameArr, nameArr, typeArr), typedProps);

        } catch(Exception e) {
            // Any failure, including OpenDataException from building the type or data, is rethrown
            // unchecked with the cause kept.
            throw new IllegalStateException(e);
        }
    }
}
