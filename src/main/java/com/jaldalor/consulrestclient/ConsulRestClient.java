/*
 * Registers this process with the service registry at the URL in the "servicecallurl" property. It
 * first waits a fixed time, then looks up the network interface named by "nwinterfacename" and
 * sends one JSON PUT for each of that interface's addresses that is not link-local. Interface name
 * and URL come from a classpath properties file that is loaded once when the class loads. Service
 * name, port and tag come from environment variables, read again on every registration. Interrupts
 * and IO errors become NetworkInitializationException, an unset variable becomes
 * InvalidEnviornmentVariableException, and a non-200 reply becomes a RuntimeException.
 */
package com.jaldalor.consulrestclient;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest client wrapper class to 1.Put rest call to consul service 2.Read Environemnt variables through which
 *          it will suppose to register to Consul.
 */
public class ConsulRestClient {
	private static final Logger logger = LoggerFactory.getLogger(ConsulRestClient.class.getName());
	/**
	 * Looked up through the class loader, so it must be on the classpath, not in the working
	 * directory.
	 */
	private static final String CONSUL_PROPERTIES="consulconfig.properties";
	private static final String SERVICE_NAME="service_name";
	private static final String SERVICE_PORT="service_port";
	private static final String TAG_NAME="service_tag";
	
	/**
	 * Static and shared by every instance; it stays empty if the resource is absent, so lookups
	 * then return null or the given default.
	 */
	private static Properties props= new Properties();
	
	static {
		 InputStream inputStream = ConsulRestClient.class.getClassLoader().getResourceAsStream(CONSUL_PROPERTIES);
	        if (inputStream != null) {
	            // Try-with-resources on an existing effectively final variable closes the stream
	            // once loading ends.
	            try (inputStream) {
					props.load(inputStream);
				} catch (IOException e) {
				}
	        }
	}
	
	public void initializeNetworkInterface() throws NetworkInitializationException,InvalidEnviornmentVariableException{
		logger.info(".initializeNetworkInterface()...");
		try {
			//Sleep for 60 seconds before looking up the interface
			 Thread.sleep(60000);			 
			 // A missing "nwinterfacename" key or an unknown interface name yields null, and the
			 // run then ends with a NetworkInitializationException.
			 NetworkInterface ni = NetworkInterface.getByName(props.getProperty("nwinterfacename", ""));
			 logger.info("NetworkInterface retreived: " + ni);			 
			 if (ni == null) {
				 throw new NetworkInitializationException("Unable to initialize the NetworkInterface: " + props.getProperty("nwinterfacename"));
			 }
			 Enumeration<InetAddress> inetAddresses =  ni.getInetAddresses();
			//Register every address that is not link-local
			 for( ; inetAddresses.hasMoreElements() ;)
		     {
		         InetAddress ia = inetAddresses.nextElement();
		         // Each remaining address, IPv4 or IPv6, is sent separately with the same
		         // container id.
		         if(!ia.isLinkLocalAddress()){
		        	 // Each call starts a new shell process, rereads the environment and creates a
		        	 // new client, so three qualifying addresses give three processes and three
		        	 // PUTs.
		        	 ServiceRegistrycall(ia.getHostAddress(),props.getProperty("servicecallurl"));	
		         }
		     }		
		} catch (InterruptedException | IOException e) {
			// Both the interrupt from sleep or waitFor and IO failures from the process or HTTP
			// call arrive here and are wrapped with their cause.
			throw new NetworkInitializationException("Unable to initialize the NetworkInterface: ",e);
		}
	}

	/**
	 * Returns the first 12-hex-digit token on a cgroup line containing "docker", or an empty
	 * string when nothing matches, because head then prints nothing.
	 */
	private String getContainerid() throws InterruptedException, IOException{
		//Read the docker container id from the cgroup file
		String[] cmd = {
                "/bin/sh",
                "-c",
                "cat /proc/self/cgroup | grep docker | grep -o -E '[0-9a-f]{12}' | head -n 1"
		    };
		 Process p = Runtime.getRuntime().exec(cmd);
		 // The shell's exit status is not checked, so an empty result is the only sign of failure.
		 p.waitFor();
		 p.getOutputStream().close();
		 p.getErrorStream().close();
		 BufferedReader buf=new BufferedReader(new InputStreamReader(p.getInputStream()));
		 String line = "";
		 String output="";
		 try (buf) {
		 // Lines are joined with no separator, but head limits the output to one line.
		 while((line=buf.readLine())!=null) {
	 		output+=line;
		    }	
		 }
		 return output;
	}

	private  void ServiceRegistrycall(String address, String urlTohit) throws InterruptedException, IOException,InvalidEnviornmentVariableException {
		String containerid=getContainerid();
		
		Client client = Client.create();
		WebResource webResource = client.resource(urlTohit);
		// The address fills both Address fields, and the container id fills both the service ID
		// and the check's ServiceID. Port is inserted without quotes, so SERVICE_PORT "8080"
		// yields "Port":8080.
		String input="{"+
				"    \"Datacenter\":\"dc1\","+
				"  \"Node\":\"RWX\","+
				"    \"Address\": \""+address+"\","+
				"       \"Service\":{"+
				"      \"ID\":\""+containerid+"\","+
				"    \"Service\":\""+getEnvironmentValues(SERVICE_NAME)+"\","+
				"    \"Tags\":["+
				"        \""+getEnvironmentValues(TAG_NAME)+"\","+
				"      \"v1\""+
				"    ],"+
				"    \"Address\": \""+address+"\","+	
				"         \"TaggedAddresses\":{"+
				"        \"wan\":\"127.0.0.1\""+
				"    },"+
				"    \"Port\":"+getEnvironmentValues(SERVICE_PORT)+
				"  },"+
				"  \"Check\":{"+
				"      \"Node\":\"RWX\","+
				"    \"CheckID\":\"service:tenant1-dev\","+
				"    \"Name\":\"RWX health check\","+
				"    \"Status\":\"passing\","+
				"    \"ServiceID\":\""+containerid+"\""+
				"  }"+
				"  }";
		
		ClientResponse response = webResource.type("application/json").put(ClientResponse.class, input);
		response.close();
		client.destroy();
		// Only a status of 200 counts as success. The RuntimeException is not caught in
		// initializeNetworkInterface, so the addresses after it go unregistered.
		if (response.getStatus() != 200) {
			throw new RuntimeException("Failed : HTTP error code : "
					+ response.getStatus());
		}
		logger.info("Succesfully registered: "+response.getStatus());
	}
	
	
	
	/**
	 * An unset variable throws, while a set value is trimmed, so " web " becomes "web" and a blank
	 * value becomes "".
	 */
	private String getEnvironmentValues (String variable) throws InvalidEnviornmentVariableException{
		String value=System.getenv(variable);
		if(null==value){
			throw new InvalidEnviornmentVariableException("Enviornment variable not configured for the search: "+variable);
		}
		//Trim it to avoid trailing/leading spaces
		return value.trim();
	}
	
	/**
	 * Both checked exceptions propagate out of main uncaught.
	 */
	public static void main(String[] args) throws NetworkInitializationException,InvalidEnviornmentVariableException {
		ConsulRestClient  consulRestClient =new ConsulRestClient();
		consulRestClient.initializeNetworkInterface();
	}
	


}
