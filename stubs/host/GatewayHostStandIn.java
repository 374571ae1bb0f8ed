package host;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stand-in for the gateway's OSGi container, which is not rebuilt here: an embedded Felix with SCR
 * and Config Admin that runs the built river bundle, registers stand-ins for the gateway services
 * that the river references (device id and token from the "host.deviceId" and "host.token"
 * settings of the river file), creates the river's factory configuration from the file's other
 * keys, and then takes one command a line: send FILE, pdata NAME VALUE [QUALITY], ping,
 * legacy FILE, validate, remove, quit.
 */
public class GatewayHostStandIn {
    static final String PID = "com.ge.dspmicro.websocketriver.send";
    // what the system bundle shares with the bundle: the gateway API stand-ins and the served libraries
    static final String SHARED_PACKAGES = "com.ge.dspmicro.river.api,com.ge.dspmicro.machinegateway.types,"
            + "com.ge.dspmicro.device.api.clientidentity,com.ge.dspmicro.httpclient.api,com.ge.dspmicro.security.admin.api,"
            + "com.ge.dspmicro.validateroute.api,com.ge.dspmicro.websocketriver.send.api;version=1.0.0,javax.websocket;version=1.1,"
            + "org.slf4j;version=1.7.36,org.codehaus.jackson;version=1.9.13,org.codehaus.jackson.map;version=1.9.13,"
            + "aQute.bnd.annotation.metatype;version=1.45,org.osgi.service.cm;version=1.6";
    static final List<String> RUNTIME_BUNDLES = Arrays.asList("org.osgi.util.function", "org.osgi.util.promise",
            "org.osgi.service.component", "org.apache.felix.configadmin", "org.apache.felix.scr");

    private final Framework framework;
    private final BundleContext context;
    private Configuration river;

    public GatewayHostStandIn(String bundleJar, Properties settings) throws Exception {
        Map<String, String> frameworkProperties = new HashMap<String, String>();
        frameworkProperties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SHARED_PACKAGES);
        frameworkProperties.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
        frameworkProperties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = new FrameworkFactory().newFramework(frameworkProperties);
        framework.start();
        context = framework.getBundleContext();

        String deviceId = settings.getProperty("host.deviceId");
        String token = settings.getProperty("host.token");
        context.registerService(IClientIdentity.class, () -> deviceId, null);
        context.registerService(ITokenRequester.class, () -> token, null);
        context.registerService(WebSocketContainer.class, ContainerProvider.getWebSocketContainer(), null);
        context.registerService(ISecurityUtils.class, (pid, location) -> {
            try {
                service(ConfigurationAdmin.class).getConfiguration(pid, null).setBundleLocation(location);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, null);
        context.registerService(IRiverStatusCallback.class, (transferId, riverName, success, message) ->
                System.out.println("status " + transferId + " river " + riverName + (success ? " succeeded: " : " failed: ") + message), null);

        // the served runtime bundles are on this classpath: install them from their jars
        List<Bundle> bundles = new ArrayList<Bundle>();
        for (URL url : Collections.list(getClass().getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                String name = String.valueOf(new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME)).split(";")[0];
                if (RUNTIME_BUNDLES.contains(name) && url.getProtocol().equals("jar")) {
                    bundles.add(context.installBundle(url.getPath().substring(0, url.getPath().indexOf("!/"))));
                }
            }
        }
        bundles.add(context.installBundle(new java.io.File(bundleJar).toURI().toString()));
        for (Bundle bundle : bundles) {
            bundle.start();
        }
    }

    public BundleContext getContext() {
        return context;
    }

    /** Creates the river's factory configuration and waits for its service. */
    public IWebsocketSend configure(Properties riverProperties) throws Exception {
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        for (String key : riverProperties.stringPropertyNames()) {
            if (!key.startsWith("host.")) {
                properties.put(key, riverProperties.getProperty(key));
            }
        }
        river = service(ConfigurationAdmin.class).createFactoryConfiguration(PID, null);
        river.update(properties);
        return service(IWebsocketSend.class);
    }

    /** Deletes the river's configuration and waits until its service is gone. */
    public boolean remove() throws Exception {
        river.delete();
        for (int i = 0; i < 100 && context.getServiceReference(IWebsocketSend.class) != null; i++) {
            Thread.sleep(100);
        }
        return context.getServiceReference(IWebsocketSend.class) == null;
    }

    public <T> T service(Class<T> type) throws InterruptedException {
        ServiceTracker<T, T> tracker = new ServiceTracker<T, T>(context, type, null);
        tracker.open();
        return tracker.waitForService(20000);
    }

    public void stop() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        GatewayHostStandIn host = new GatewayHostStandIn(args.length > 1 ? args[1] : "target/websocketriver-send-1.0.0.jar", settings);
        IWebsocketSend sender = host.configure(settings);
        System.out.println(sender == null ? "no river started" : "river " + sender.getRiverName() + " started");
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = commands.readLine()) != null && !line.trim().equals("quit");) {
            String[] words = line.trim().split("\\s+");
            try {
                sender = host.service(IWebsocketSend.class);
                if (sender == null && !words[0].equals("validate")) {
                    System.out.println("no river");
                    continue;
                }
                switch (words[0]) {
                    case "send":
                        System.out.println("transfer " + sender.transfer(new FileInputStream(words[1]), new HashMap<String, String>()));
                        break;
                    case "pdata":
                        Object value = words[2].matches("-?[0-9.]+") ? (Object) Double.valueOf(words[2]) : words[2];
                        PDataValue sample = new PDataValue(words[1], null, PDataValue.Category.ANALOG, System.currentTimeMillis(),
                                PDataValue.QualityEnum.valueOf(words.length > 3 ? words[3] : "GOOD"), value);
                        byte[] data = PDataUtil.serializeDataValues(Collections.singletonList(sample));
                        System.out.println("transfer " + sender.transfer(new ByteArrayInputStream(data), new HashMap<String, String>()));
                        break;
                    case "ping":
                        System.out.println("transfer " + sender.transfer(new ByteArrayInputStream(new byte[0]), Collections.singletonMap("sendType", "PING")));
                        break;
                    case "legacy":
                        WebSocketRiverRequest request = new WebSocketRiverRequest();
                        request.setData(new FileInputStream(words[1]));
                        System.out.println("transfer " + sender.send(request));
                        break;
                    case "validate":
                        for (ServiceReference<IValidateRoute> route : host.context.getServiceReferences(IValidateRoute.class, null)) {
                            IValidateRoute validate = host.context.getService(route);
                            System.out.println("route " + validate.getRouteName() + " valid: " + validate.validateRoute());
                        }
                        break;
                    case "remove":
                        System.out.println(host.remove() ? "river removed" : "river still running");
                        break;
                    default:
                        System.out.println("commands: send FILE, pdata NAME VALUE [QUALITY], ping, legacy FILE, validate, remove, quit");
                }
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        host.stop();
    }
}
